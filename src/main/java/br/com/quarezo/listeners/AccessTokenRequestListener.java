package br.com.quarezo.listeners;

public interface AccessTokenRequestListener {

    void onAccessGrant(String accessToken);

    void onError(String errorMsg);
}
