/*
 * Holds the inputs for a single photo: the image file path plus frame and filter theme data.
 */
package com.dw.bcamera.template;

public class PhotoParam {

	public String photoFile;
	public ThemeDataNew frameData;
	public ThemeDataNew filterData;
}
