package com.dw.bcamera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void runs() { assertEquals("BCamera", RuntimeEnvironment.getApplication().getString(com.sydetor.videoclipper.lmcxm.R.string.app_name)); }
}
