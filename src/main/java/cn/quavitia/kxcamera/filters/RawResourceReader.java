package cn.quavitia.kxcamera.filters;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 读取raw目录下的资源文件
 *
 */
public class RawResourceReader {

	/**
	 * Every line, including the last, gets a trailing '\n', so an empty resource yields "". An
	 * unknown id throws from openRawResource, before the try block.
	 */
	public static String readStringFromRawResource(Context context, int resouceId) {
		InputStream mInputStream= context.getResources().openRawResource(resouceId);
        // No charset is given, so the platform default is used; on Android that is UTF-8.
        InputStreamReader mInputStreamReader = new InputStreamReader(mInputStream);
        BufferedReader mBufferedReader = new BufferedReader(mInputStreamReader);
        String mNextLine;
        StringBuilder mBody = new StringBuilder();
        String shader = null;
        try (mBufferedReader) {
        	while((mNextLine = mBufferedReader.readLine()) != null) {
                mBody.append(mNextLine);
                mBody.append('\n');
            }
            shader = mBody.toString();
        } catch(IOException e) {
        	// a read failure yields null
        }
        return shader;
	}
}
