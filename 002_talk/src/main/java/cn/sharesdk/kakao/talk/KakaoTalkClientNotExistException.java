/*
 * A checked exception with a fixed message, which the KakaoTalk tests expect when no client is
 * installed.
 */
package cn.sharesdk.kakao.talk;

/** 没有安装能处理 kakaolink 链接的客户端 */
public class KakaoTalkClientNotExistException extends Exception {
	private static final long serialVersionUID = 1L;

	public KakaoTalkClientNotExistException() {
		super("KakaoTalk client is not installed");
	}
}
