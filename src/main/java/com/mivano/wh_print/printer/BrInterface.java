package com.mivano.wh_print.printer;

/**
 * Operations a printer port provides. BrBluetooth implements them over an RFCOMM socket.
 */
public interface BrInterface {
	/**
	 * Returns the implementation's state code; in BrBluetooth only STATE_CONNECTED counts as
	 * connected.
	 */
	int getConnectState();

	boolean isConnected();

	void setReadState(boolean bstate);

	byte[] getReadData();

	/**
	 * 关闭连接
	 */
	boolean closeConnection();


	/**
	 * 关闭连接、无关标志
	 */
	void closeConnectedNotSign();


	/**
	 * 读取数据
	 * @param arrdata 返回数据
	 * @param arrState 返回信息 [0] 返回的字节长度  [1]当前剩余的长度
	 * @param t 读取方式
	 * @return 读取结果
	 */
	boolean readBuffer(byte[] arrdata, int[] arrState, int t);

	/**
	 * 判断可读
	 */
	boolean canReadBuffer();

	/**
	 * 写数据
	 *
	 * @param buffer  写入数据数组
	 * @param off    偏移量
	 * @param len    长度
	 * @param writeTimeout  超时时间
	 */
	int writeBuffer(byte[] buffer, int off, int len, int writeTimeout);


	BrPrinter.WHPortType getPortType();


	void cancelPrint();

}
