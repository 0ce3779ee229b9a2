/*
 * Checked exception that carries a ValdelixErrors.ErrorCode alongside its message; the message is
 * either free text or the text attached to the given code.
 */
package jp.valdelix.sdk.common;

/*
 * 例外クラス
 */
public class ValdelixException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This default means an exception built from a plain string reports VALDELIX_UNEXPECTED_ERROR,
     * and getErrorCodeValue returns 1000.
     */
    private ValdelixErrors.ErrorCode mErrorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR;

    /**
     * @param msg 例外メッセージ
     */
    public ValdelixException(String msg) {
        super(msg);
    }

    public ValdelixException(ValdelixErrors.ErrorCode errorCode) {
        // A null errorCode throws NullPointerException here, inside getErrorString, before the
        // field is assigned.
        super(getErrorString(errorCode));
        mErrorCode = errorCode;
    }

    /**
     * エラーコード取得
     * @return errorCode
     */
    public ValdelixErrors.ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * エラーコード(Value)取得
     * @return getValue
     */
    public int getErrorCodeValue() {
        return mErrorCode.getValue();
    }

    /**
     * エラーメッセージ取得
     * @return getMessage
     */
    public static String getErrorString(ValdelixErrors.ErrorCode errorCode) {
        return errorCode.getMessage();
    }
}
