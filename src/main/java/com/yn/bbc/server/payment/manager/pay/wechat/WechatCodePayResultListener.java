/*
 * Collects the outcome of a WeChat SDK scan-pay call as one error message. The SDK reports a
 * result through one of these callbacks. Each failure callback logs details where it has them and
 * stores an English message, which the caller reads through getErrorMsg after the call; onSuccess
 * leaves the message as it was.
 */
package com.yn.bbc.server.payment.manager.pay.wechat;

import com.tencent.business.ScanPayBusiness;
import com.tencent.protocol.pay_protocol.ScanPayResData;
import com.yn.bbc.server.common.utils.LogUtils;

public class WechatCodePayResultListener implements ScanPayBusiness.ResultListener {

    /**
     * Null on a fresh instance until a failure callback runs; a later callback overwrites an
     * earlier message.
     */
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public void onFailByReturnCodeError(ScanPayResData scanPayResData) {
        LogUtils.error("微信条码支付参数异常，请检查插件");
        LogUtils.error(scanPayResData.getErr_code_des());
        this.setErrorMsg("Invalid params!Check the params!");
    }

    @Override
    public void onFailByReturnCodeFail(ScanPayResData scanPayResData) {
        LogUtils.error("微信条码支付参数异常，请检查插件");
        LogUtils.error(scanPayResData.getErr_code_des());
        this.setErrorMsg("Invalid params!Check the params!");
    }

    @Override
    public void onFailBySignInvalid(ScanPayResData scanPayResData) {
        // A signature failure is logged as fatal because the reply's data cannot be relied on,
        // while the user only sees a request to contact an admin.
        LogUtils.fatal("严重告警！微信条码支付数据签名验证失败，数据可能被篡改! 密钥可能已经泄漏！请做好安全措施！");
        LogUtils.error(scanPayResData.getErr_code_des());
        this.setErrorMsg("Invalid Sign! Contact with admin!");
    }

    @Override
    public void onSuccess(ScanPayResData scanPayResData) {
        //不需要实现
    }

    @Override
    public void onFailByAuthCodeExpire(ScanPayResData scanPayResData) {
        //支付二维码已过期，请刷新后重试
        this.setErrorMsg("The pay code has expired, try again please.");
    }

    @Override
    public void onFailByAuthCodeInvalid(ScanPayResData scanPayResData) {
        //此付款码无效，请刷新后再试
        this.setErrorMsg("The pay code is invalid,please get a new one.");
    }

    @Override
    public void onFailByMoneyNotEnough(ScanPayResData scanPayResData) {
        //余额不足
        this.setErrorMsg("There is not enough money in the account");
    }

    @Override
    public void onFail(ScanPayResData scanPayResData) {
        //此case不在容错范围内，支付请求成功，支付失败
        LogUtils.fatal("微信条码支付未知异常：");
        LogUtils.error(scanPayResData.getReturn_code() + ":" + scanPayResData.getReturn_msg());
        LogUtils.error(scanPayResData.getErr_code() + ":" + scanPayResData.getErr_code_des());
        // The message carries WeChat's own err_code and err_code_des, since this outcome has no
        // dedicated callback.
        this.setErrorMsg("Unknown exception->code:" + scanPayResData.getErr_code() + ";msg:" + scanPayResData.getErr_code_des());
    }
}
