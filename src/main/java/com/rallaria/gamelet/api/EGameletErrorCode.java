/*
 * Lists the SDK error codes, each with a fixed integer; Success is zero and the other values
 * cluster by leading hex digit, such as 0x2000 to 0x2003 for argument and config-file errors.
 */
package com.rallaria.gamelet.api;

public enum EGameletErrorCode {
	Success(0),
	/**
	 * 操作必须在主线程调用
	 */
	NotInMainThread(0x1000),
	/**
	 * SDK没有Initialize,或者已经Deinitialize.
	 */
	NotInitialized(0x1001),
	/**
	 * SDK没有Open
	 */
	NotOpened(0x1002),
	/**
	 * 传递给API的参数非法
	 */
	InvalidArgs(0x2000),
	/**
	 * SDK的配置文件或者是Patch文件没有找到
	 */
	ConfigFileNotFound(0x2001),
	/**
	 * SDK的配置文件解析错误
	 */
	ConfigFileDecodeError(0x2002),
	/**
	 * 调用SetConfigFile非法
	 */
	SetConfigFileError(0x2003),
	/**
	 * 没有找到AppId 对应的App
	 */
	AppIdNotFound(0x3000),
	/**
	 * 同一个AppId的App加载了多次
	 */
	AppAlreadyLoaded(0x3001),
	/**
	 * 没有找到ViewId对应的View
	 */
	ViewIdNotFound(0x4000),
	/**
	 * 获取KeyWindow失败
	 */
	GetKeyWindowFailed(0x4001),
	/**
	 * 没有找到对应的View
	 */
	ViewNotFound(0x4002),
	/**
	 * 传递给SDK的context参数为空
	 */
	ContextIsNull(0x5001),
	/**
	 * 当前线程attach JVM失败
	 */
	AttachThreadFailed(0x5002),
	/**
	 * 在调用sdk过程中JNI出现异常
	 */
	JNIException(0x5003),
	/**
	 * SDK内部错误
	 */
	InternalError(0x6001),
	/**
	 * SDK不支持当前操作
	 */
	NotSupported(0x7000),
	/**
	 * SDK不是当前模式
	 */
	InvalidMode(0x7001),
	/**
	 * 没有被授权
	 */
	NotAuthorized(0x8000);

	private final int value;

	private EGameletErrorCode(final int value) {
		this.value = value;
	}

	/**
	 * Returns the stored code, not the ordinal; for example NotAuthorized gives 0x8000 (32768)
	 * while its ordinal is 19.
	 */
	public int getValue() {
		return value;
	}
}
