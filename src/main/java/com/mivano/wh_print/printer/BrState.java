/*
 * Holds the result-map keys and the integer status codes that printer connections report. Network,
 * classic Bluetooth, USB and low-energy Bluetooth each use a block starting at 1001, 1011, 1021
 * and 1031, with the same last digit for the same event: 1 connected, 2 disconnected, 3 connect
 * error, 4 send error, 5 data read, 6 connecting, 7 read timeout. 1040 marks a printer disconnect.
 * The serial block uses its own order: 1050 is connecting, and 1051 to 1055 follow the others'
 * order of connected, disconnected, connect error, send error and data read.
 */
package com.mivano.wh_print.printer;

/**
 * Codes are plain ints, so each must stay distinct across blocks; BrPrinter's 2000-range states do
 * not overlap them.
 */
public class BrState {
    /**
     * 调用打印机命令传递的单个请求的返回数据json 的key
     * 不要改
     */
    public static String reData = "BrReadData";
    public static String reDataByte = "BrReadDataByte";
    /**
     * 网口连接状态
     */

    //连接成功
    public static final int net_Connected = 1001;
    //已经断开连接
    public static final int net_DisConnected = 1002;
    //连接错误
    public static final int net_ConnectError = 1003;

    //发送失败
    public static final int net_SendError = 1004;
    //读取到数据
    public static final int net_ReadData = 1005;
    //连接中
    public static final int net_Connecting = 1006;
    //读取数据时超时未返回数据
    public static final int net_ReadDataError = 1007;

    /**
     * 经典蓝牙连接状态
     */
    //连接成功
    public static final int bt_Connected = 1011;
    //已经断开连接
    public static final int bt_DisConnected = 1012;
    //连接错误
    public static final int bt_ConnectError = 1013;
    //发送失败
    public static final int bt_SendError = 1014;
    //读取到数据
    public static final int bt_ReadData = 1015;
    //连接中
    public static final int bt_Connecting = 1016;
    //读取数据时超时未返回数据
    public static final int bt_ReadDataError = 1017;

    /**
     * USB连接状态
     */
    //连接成功
    public static final int usb_Connected = 1021;
    //已经断开连接
    public static final int usb_DisConnected = 1022;
    //连接错误
    public static final int usb_ConnectError = 1023;
    //发送失败
    public static final int usb_SendError = 1024;
    //读取到数据
    public static final int usb_ReadData = 1025;
    //连接中
    public static final int usb_Connecting = 1026;
    //读取数据时超时未返回数据
    public static final int usb_ReadDataError = 1027;

    /**
     * 蓝牙低功耗
     */
    //连接成功
    public static final int ble_Connected = 1031;
    //已经断开连接
    public static final int ble_DisConnected = 1032;
    //连接错误
    public static final int ble_ConnectError = 1033;
    //发送失败
    public static final int ble_SendError = 1034;
    //读取到数据
    public static final int ble_ReadData = 1035;
    //连接中
    public static final int ble_Connecting = 1036;
    //读取数据时超时未返回数据
    public static final int ble_ReadDataError = 1037;

    /**
     * 打印机断开连接
     */
    public static final int PrinterDisConnected = 1040;

    /**
     * 串口连接状态
     */
    //正在连接串口
    public static final int com_Connecting = 1050;
    //串口连接成功
    public static final int com_Connected = 1051;
    //串口断开连接
    public static final int com_Disconnected = 1052;
    //串口连接错误
    public static final int com_ConnectError = 1053;
    //串口发送失败
    public static final int com_SendError = 1054;
    //串口返回数据
    public static final int com_ReadData = 1055;
}
