package com.obvilio.resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 负责加载游戏中的各种资源
 *
 */
public final class ResourceUtil {
	/**
	 * 字节数组，每个字节从小到大排列
	 * @param data 数据
	 * @param offset 偏移
	 * @param bytes 字节数
	 * @return value
	 */
	private static int readLittleEndian(byte[] data, int offset, int bytes) {
		int result = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			result <<= 8;
			// The last, most significant byte is sign-extended and the others are masked, so the
			// result is signed: FF FF gives -1.
			result |= i == bytes - 1 ? data[i + offset] : data[i + offset] & 0xFF;
		}
		return result;
	}

	/**
	 * 字节数组，每个字节从大到小排列
	 * @param data 数据
	 * @param offset 偏移
	 * @param bytes 字节数
	 * @return value
	 */
	public static int readBigEndian(byte[] data, int offset, int bytes) {
		int result = 0;
		for (int i = 0; i < bytes; i++) {
			result <<= 8;
			// Only the first byte keeps its sign, so 80 00 read as two bytes gives -32768.
			result |= i == 0 ? data[i + offset] : data[i + offset] & 0xFF;
		}
		return result;
	}

	/**
	 * @param data
	 *            UTF字符串源数据
	 * @param offset
	 *            UTF字符串在源数据中的初始位置
	 * @return 读取的字符串，失败时返回null
	 */
	public static String readUTF(byte[] data, int offset) {
		String result = null;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			dis.skip(offset);
			result = dis.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 加载图片
	 * @param id 资源文件名字符串key
	 * @param fileNum 资源在资源文件中的ID，小于0时读取整个文件
	 * @return Image
	 * @throws IOException
	 */
	public static Image loadImage(String id, int fileNum) throws IOException {
		byte[] data = readResource(id, fileNum);
		Image result = null;
		result = Image.createImage(data, 0, data.length);
		System.gc();
		return result;
	}

	/**
	 * 打开资源文件
	 * @param id 资源文件名字符串key
	 * @param fileNum 资源在资源文件中的ID
	 * @return DataInputStream
	 * @throws IOException
	 */
	public static DataInputStream openStream(String id, int fileNum) throws IOException {
		int num = fileNum;
		int size = 0;
		// Entry 131 reads the same data as entry 109.
		if (num == 131) {
			num = 109;
		}
		DataInputStream dis = null;
		dis = new DataInputStream(ResourceUtil.class.getResourceAsStream(id));
		if (num >= 0) {
			int n = dis.readInt();
			// Every table entry is read, even after a match, so the stream ends up at the first
			// byte after the table.
			for (int i = 0; i < n; i++) {
				int tempNum = dis.readInt();
				if (i == num) {
					size = tempNum;
				}
			}
			dis.skip(size);
		}
		return dis;
	}

	/**
	 * 加载资源
	 * @param id 资源文件名字符串Key
	 * @param fileNum 资源在资源文件中的ID，小于0时读取整个文件
	 * @throws IOException
	 */
	public static byte[] readResource(String id, int fileNum) throws IOException {
		int num = fileNum;
		int size = 0;
		int fixedSize = 0;
		if (num == 131) {
			num = 109;
		}
		byte[] data = null;
		DataInputStream dis = null;
		dis = new DataInputStream(ResourceUtil.class.getResourceAsStream(id));
		if (num >= 0) {
			int n = dis.readInt();
			for (int i = 0; i < n; i++) {
				int tempNum = dis.readInt();
				if (i == num) {
					size = tempNum;
				} else if (i == num + 1) {
					// An entry's length is the next entry's offset minus its own; for the last
					// entry it stays 0 and an empty array is returned.
					fixedSize = tempNum - size;
				}
			}
			for (int left = size; left > 0;) {
				long s = dis.skip(left);
				if (s > 0) {
					left -= s;
				} else {
					dis.readByte();
					left--;
				}
			}
		} else {
			fixedSize = dis.available();
		}
		data = new byte[fixedSize];
		dis.readFully(data);
		dis.close();
		return data;
	}

	/**
	 * 读取字符串资源，文件头的各项数值写入data
	 * @param id 资源文件名字符串Key
	 * @param fileNum 资源在资源文件中的ID
	 * @param data 接收文件头数值的数组
	 * @return 读取的字符串，加载失败时返回null
	 */
	public static String readCharString(String id, int fileNum, int[] data) {
		String result = null;
		byte[] temp = null;
		try {
			temp = readResource(id, fileNum);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (temp != null) {
			// Header is one 2-byte value and four 1-byte values, each signed, so a byte of 128 or
			// more comes back negative; data needs at least five slots.
			data[0] = readLittleEndian(temp, 0, 2);
			data[1] = readLittleEndian(temp, 2, 1);
			data[2] = readLittleEndian(temp, 3, 1);
			data[3] = readLittleEndian(temp, 4, 1);
			data[4] = readLittleEndian(temp, 5, 1);
			// The field holds a byte count, so 10 gives 5 characters read from offsets 8 to 17.
			int length = readLittleEndian(temp, 6, 2) / 2;
			char[] chars = new char[length];
			for (int i = 0; i < length; i++) {
				chars[i] = (char) readLittleEndian(temp, 8 + (i << 1), 2);
			}
			result = new String(chars);
		}
		return result;
	}
}
