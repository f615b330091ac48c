// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): command types of requests and answers.
package com.tencent.mm.sdk.modelbase;

public interface ConstantsAPI {
	int COMMAND_SENDAUTH = 1;
	int COMMAND_SENDMESSAGE_TO_WX = 2;
}
