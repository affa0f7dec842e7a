/*
 * Static file helpers: recursive deletion, copying a stream, byte array or file into a file, and
 * extracting one asset into a directory. Each method opens and closes its own streams and
 * channels, except the InputStream passed to writeToFile, which stays open.
 */
package com.elrozo.plugin.tool;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class FileTools {
	// 利用递归删除文件夹中的所有内容
	public static boolean deleteDir(String dir) {
		return deleteDir(new File(dir));
	}
	/**
	 * Depth-first. It stops at the first child that cannot be deleted and returns false, leaving
	 * the rest. A plain file is simply deleted.
	 */
	public static boolean deleteDir(File dir) {
		boolean ret = false;
		if (dir.isDirectory()) {
			String[] children = dir.list();
			int length = children.length;
			for (int i = 0; i < length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return ret;
				}
			}
		}
		ret = dir.delete();
		return ret;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Only the output is closed, so the caller
	 * still owns and must close the input.
	 */
	public static void writeToFile(InputStream is, File file) throws IOException {
		BufferedOutputStream ou = new BufferedOutputStream(new FileOutputStream(file));
		try {
		byte[] buffer = new byte[1024];
		int r = 0;
		while ((r = is.read(buffer, 0, buffer.length)) != -1) {
			ou.write(buffer, 0, r);
		}
		} finally {
		ou.close();
		}
	}
    public static void writeToFile(byte[] is, File file) throws IOException {
		ReadableByteChannel byteChannel=null;
		FileOutputStream outputStream=null;
		FileChannel channel=null;
		try
		{
			byteChannel = Channels.newChannel(new ByteArrayInputStream(is));
			outputStream = new FileOutputStream(file);
			channel = outputStream.getChannel();
			// FileOutputStream truncates any existing file, and the transfer writes is.length
			// bytes from position 0, so the file ends up holding exactly the array.
			channel.transferFrom(byteChannel, 0, is.length);
		}
		finally{
			if(outputStream!=null)
				outputStream.close();
			if (byteChannel != null)
				byteChannel.close();
			if(channel!=null)
				channel.close();
		}
	}
	/**
	 * I/O errors are printed, not thrown, so a failed copy shows only in the log and dst may be
	 * partial.
	 */
	public static void copyFile(File src, File dst)  {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (inChannel != null)
					inChannel.close();
				if (out != null)
					out.close();
				if (outChannel != null)
					outChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The output file takes the asset's name inside outputDir. If the directory cannot be created,
	 * the method returns without copying.
	 */
	public static void CopyAssets(Context context, String outputDir, String assetsName) {
		File dir = new File(outputDir);
		if (!dir.exists())// 如果文件夹不存在，则创建新的文件夹
		{
			if (!dir.mkdirs()) {
				return;
			}
		}
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = context.getResources().getAssets().open(assetsName);
			File outFile = new File(dir, assetsName);
			outputStream = new FileOutputStream(outFile);
			byte[] buffer = new byte[1024];
			int length = -1;
			// Reading stops when read returns 0 or -1. Errors are printed, not rethrown, so
			// callers cannot tell whether the asset was written.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}



}
