/*
 * SourceLoader calls onImageReady with width, height and data per downloaded source.
 */
package com.duanqu.aizhufu.util;

public interface ImageCallback
{
	
    public void onImageReady(int width, int height, Object imageData);
    
}
