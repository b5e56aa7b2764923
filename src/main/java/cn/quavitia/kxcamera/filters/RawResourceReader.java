/*
 * Reads a whole raw resource as text, line by line, into one String.
 */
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

	public static String readStringFromRawResource(Context context, int resourceId) {
		// openRawResource runs outside the try, so a bad resource id throws
		// Resources.NotFoundException to the caller instead of yielding null.
		InputStream inputStream= context.getResources().openRawResource(resourceId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String nextLine;
        StringBuilder body = new StringBuilder();
        String text = null;
        try (bufferedReader) {
        	while((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                // readLine strips each terminator and a '\n' is added back after every line, so
                // "a\r\nb" comes back as "a\nb\n"; an empty resource gives "".
                body.append('\n');
            }
            text = body.toString();
        } catch(IOException e) {
        	// a read failure yields null
        }
        return text;
	}
}
