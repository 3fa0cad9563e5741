package com.seltetro.sdk;

import java.util.List;

public interface SeltetroRequestCallback {

    void onResult(List<? extends Trigger> triggers);
}
