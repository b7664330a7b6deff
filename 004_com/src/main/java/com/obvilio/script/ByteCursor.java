package com.obvilio.script;

import com.obvilio.resource.ResourceUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 字节游标
 *
 */
public final class ByteCursor {
	/** 数据字节集 */
	private byte[] data;
	/** 数据头 */
	private int header;
	/** 字节游标 */
	private int pos;

	/**
	 * 加载字节游标
	 * @param id 资源文件名字符串Key
	 * @param fileNum 资源在资源文件中的ID
	 * @return boolean 加载成功返回true，读取资源失败返回false
	 */
	public boolean load(String id, int fileNum) {
		data = null;
		try {
			data = ResourceUtil.readResource(id, fileNum);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Byte 0 is the header; the cursor starts at 1 so reads never return it.
		header = data[0];
		pos = 1;
		return true;
	}

	/**
	 * 从数据输入流中读取字节游标
	 * @param dis 数据输入流
	 * @return 读取成功返回ByteCursor，失败返回null
	 */
	public static ByteCursor read(DataInputStream dis) {
		ByteCursor b = new ByteCursor();
		int length = 0;
		try {
			length = dis.readInt();
			b.data = new byte[length];
			dis.readFully(b.data);
			int len = b.data.length;
			// A short read counts as failure, so a returned cursor always holds exactly length
			// bytes, header included.
			if (len != length) {
				return null;
			}
			b.header = b.data[0];
			b.pos = 1;
		} catch (IOException e) {
			return null;
		}
		return b;
	}
	/**
	 * 重置字节游标
	 */
	public void resetPos() {
		// Back to 1, just past the header byte.
		this.pos = 1;
	}
	/**
	 * 获得字节游标
	 * @return int
	 */
	public int getPos() {
		return this.pos;
	}
	/**
	 * 设置字节游标
	 * @param pos 字节顺序的位置
	 */
	public void setPos(int pos) {
		this.pos = pos;
	}

	/**
	 * 字节游标是否在字节集的结尾
	 * @return boolean true，字节游标在字节集的结尾：false，字节游标不在字节集的结尾
	 */
	public boolean isAtEnd() {
		if (this.pos >= this.data.length) {
			return true;
		}
		return false;
	}

	/**
	 * 从当前字节集的游标位置，按大端数据格式，截取指定字节数的字节集，并转换为数值
	 * @param dataLen 截取的字节长度
	 * @return 读取的数值
	 */
	public int readBytes(int dataLen) {
		int result = 0;
		result = ResourceUtil.readBigEndian(data, pos, dataLen);
		if (pos + dataLen >= data.length) {
			dataLen = data.length - pos;
		}
		pos += dataLen;
		return result;
	}

	/**
	 * 从当前字节集的游标位置，截取字节集，解析为UTF数据，并返回UTF字符串
	 * @return String 截取数据的UTF字符串
	 */
	public String readUTF() {
		// Advance past the 2-byte length prefix and the encoded bytes: a prefix of 5 moves pos by
		// 7, even when readUTF returned null.
		int length = ResourceUtil.readBigEndian(data, pos, 2) + 2;
		String result = ResourceUtil.readUTF(data, pos);
		pos += length;
		return result;
	}

	/**
	 * 获得字节集的头信息
	 * @return int
	 */
	public int getHeader() {
		return header;
	}
}
