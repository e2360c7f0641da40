package com.selbefen.go_play.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtil {

	/**
	 * Overwrites destFileName. Returns false on any failure, which can leave a partial file behind.
	 * Both streams are closed either way.
	 */
	public static boolean copyAssetToFile(Context context, String srcFileName, String destFileName)
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = context.getAssets().open(srcFileName);
			os = new FileOutputStream(destFileName);
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, count);
			}
			
			return true;
		}
		catch (Exception ex)
		{
			LogUtil.error(ex);
			return false;
		}
		finally
		{
			if (is != null)
			{
				try { is.close(); } catch (Exception ex) { }
			}
			if (os != null)
			{
				try { os.close(); } catch (Exception ex) { }
			}
		}
	}
}
