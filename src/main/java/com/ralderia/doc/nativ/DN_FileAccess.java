package com.ralderia.doc.nativ;

import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.IAppFileAccess;

/*
 * 文件名称： DN_FileAccess.java
 * 
 * 内容摘要： 对 文件读写访问进行进一步的封装，使其符合文档数据中心模块的要求。
 */
public class DN_FileAccess implements IAppFileAccess {
	protected DN_Core mPdfCore;
	/**
	 * Native handle passed unchanged to every mPdfCore file call; this class does not own or free
	 * it.
	 */
	protected long mAddr;

	/**
	 * 类构造函数
	 * 
	 * @param pdfCore
	 *            文档数据管理对象
	 * @param addr
	 *            文档虚地址
	 */
	public DN_FileAccess(DN_Core pdfCore, long addr) {
		mPdfCore = pdfCore;
		mAddr = addr;
	}

	/**
	 * 获取文件尺寸
	 */
	@Override
	public int getSize() {
		return mPdfCore.utilFileGetSize(mAddr);
	}

	/**
	 * 从偏移处读取固定长度字节字段
	 * 
	 * @param offset
	 *            文件偏移
	 * @param buffer
	 *            用于接收字节字段的字节数组
	 * @param bufOffset
	 *            字节数组偏移
	 * @param size
	 *            读取长度
	 * @return 字节字段长度
	 */
	@Override
	public int readBlock(int offset, byte[] buffer, int bufOffset, int size) {
		return mPdfCore.utilFileReadBlock(mAddr, offset, buffer, bufOffset,
				size);
	}

	/**
	 * 文件是否可读
	 */
	@Override
	public boolean canRead() {
		// Always reports readable, even if the handle is invalid; read failures show up only in
		// readBlock's return value.
		return true;
	}

	/**
	 * 文档是否可写
	 * @return 不可写，固定返回值false
	 */
	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public void flush() {
	}

	/**
	 * 写入字节字段
	 * @param offset 文件偏移
	 * @param buffer 用于写出字段的字节数组
	 * @param bufOffset 字节数组偏移
	 * @param size 写出字节长度
	 * @return 该函数未实现，固定返回值0
	 */
	@Override
	public int writeBlock(int offset, byte[] buffer, int bufOffset, int size) {
		// Always returns 0 and writes nothing, in line with canWrite returning false.
		return 0;
	}

	/**
	 * @param result 结果
	 * @param string 字符串参数
	 * @return 该函数未实现，固定返回值0
	 */
	@Override
	public int getSchema(AppResult result, String string) {
		return 0;
	}
}
