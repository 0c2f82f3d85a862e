package com.fenvolor.rice.plugins.gsi;

// 로그인 결과를 전달받기 위한 콜백 인터페이스
public interface ISignInCallback {

    // 로그인 성공 시 호출
    void OnSuccess(String idToken);

    // 로그인 취소 시 호출
    void OnCancel();

    // 그렇지 않은 에러의 경우
    void OnError(String errorMessage);
}
