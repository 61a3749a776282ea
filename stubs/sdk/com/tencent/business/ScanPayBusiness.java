/*
 * Stand-in for WeChat Pay's old scan-pay Java SDK (com.tencent.business), which no registry here
 * serves: only the callback interface that WechatCodePayResultListener implements.
 */
package com.tencent.business;

import com.tencent.protocol.pay_protocol.ScanPayResData;

/**
 * Unlike the SDK, this stub cannot run a pay.
 */
public class ScanPayBusiness {

    /**
     * What the SDK calls back with the outcome of a scan pay.
     */
    public interface ResultListener {

        void onFailByReturnCodeError(ScanPayResData scanPayResData);

        void onFailByReturnCodeFail(ScanPayResData scanPayResData);

        void onFailBySignInvalid(ScanPayResData scanPayResData);

        void onFailByAuthCodeExpire(ScanPayResData scanPayResData);

        void onFailByAuthCodeInvalid(ScanPayResData scanPayResData);

        void onFailByMoneyNotEnough(ScanPayResData scanPayResData);

        void onFail(ScanPayResData scanPayResData);

        void onSuccess(ScanPayResData scanPayResData);
    }
}
