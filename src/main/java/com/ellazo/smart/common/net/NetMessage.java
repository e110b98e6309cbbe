package com.ellazo.smart.common.net;

import java.io.InputStream;
import java.util.List;

/*
 * 이 인터페이스는 네트워크 메시지의 구조를 정의한다.
 * 네트워크 메시지는 헤더와 바디로 구성된다.
 * 또한 상세한 메시지는 내부에 정의된 특정 형태를 갖고 있다.
 * 따라서 NetMessage 인터페이스는 몇가지 중요한 정의를 갖는다:
 *
 * [1] getNetHeader() : 전체 메시지의 헤더 정보를 제공한다.
 *
 *
 * [2] getBodyInputStream() / getBodyBytes() : 전체 메시지의 바디에 대한 InputStream이나
 *        byte []를 제공한다.
 *     각 메시지의 header.type에 따라 헤더 부디에 포함된 메시지 데이터에 대한
 *     접근 수단을 제공한다.
 */

public interface NetMessage
{
	/**
	 * Header and body are the two parts of every message.
	 */
	public abstract NetHeader getNetHeader();
	public abstract InputStream getBodyInputStream();
	public abstract byte[] getBodyBytes();

	public abstract byte[] encode();

	/**
	 * Appending grows the body and updates the header length to match.
	 */
	public abstract void appendData(byte[] data);

	public abstract List getDataMessage();

}
