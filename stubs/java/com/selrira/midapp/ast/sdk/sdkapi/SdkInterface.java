package com.selrira.midapp.ast.sdk.sdkapi;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Stand-in for the SDK's native core, the JNI library {@code nb}: the entry points that the Java
 * code calls, with their signatures. Callers construct it freely ({@code new SdkInterface()}), so
 * whatever state it keeps is static. For now every call returns a neutral value (0, null or an
 * empty array); the behaviour of the native core comes with a later step.
 */
public class SdkInterface {

    // lifecycle

    public static void initialize() {
    }

    public int createSdk(Object[][] callbacks, Context context, AssetManager assets, Intent launchIntent) {
        return 0;
    }

    public void setJavaWrapperCallbacks(Object[][] callbacks) {
    }

    public int init(String language, byte[] version, String appName) {
        return 0;
    }

    public int resume() {
        return 0;
    }

    public void suspend() {
    }

    public void exit(int flags) {
    }

    public void resetLogging() {
    }

    public void enableAtcResynchronizationDuringNextLogin() {
    }

    public void doAlert(int productType, int major, int minor) {
    }

    // registration of the Java callback classes

    public void registerUpdate(Object[][] callbacks, Intent viewIntent) {
    }

    public void registerKeystorage(Object[][] callbacks) {
        NativeCrypto.registerKeystorage(callbacks);
    }

    public void doRegisterOfflineFunctions(Object[][] callbacks) {
    }

    public void doRegisterMessaging(Object[][] callbacks) {
        NativeCrypto.registerMessaging(callbacks);
    }

    public void setBtDevice(Object[][] callbacks) {
    }

    public void setBtDeviceAlert(int code) {
    }

    // commands

    public void doActivation(int productType, byte[] pin, String activationCode, byte[] activationPin) {
    }

    public void doActivation(int productType, byte[] pin, String activationCode, byte[] activationPin, byte[] otp) {
    }

    public void doLogin(int productType, byte[] pin, String challenge) {
    }

    public void doTransaction(int productType, int dialogResult, String authCode) {
    }

    public void doPinRequired(int productType, int dialogResult, byte[] pin) {
    }

    public void doPinChangeRequest(int productType) {
    }

    public void doPinChange(int productType, int dialogResult, byte[] oldPin, byte[] newPin) {
    }

    public void doPinUnblock(byte[] puk, byte[] newPin) {
    }

    public void doTransportPin(byte[] transportPin, byte[] newPin) {
    }

    public void doReactivation(byte[] pin, String activationCode, byte[] activationPin) {
    }

    public void doGetPropertyRequest(int productType) {
    }

    public void doSetPropertyRequest(int productType) {
    }

    public void doGetProperty(int productType, int propertyId, int owner) {
    }

    public void doSetProperty(int productType, int propertyId, byte[] value, int asnType, int owner, int offset, int preceding) {
    }

    public void doDeactivate(String deactivationCode) {
    }

    public void doSetUserId(String userId) {
    }

    public void doCheckServerReachable() {
    }

    public void doDetectHwDevices() {
    }

    public void doConnectHwDevice(String serialNumber) {
    }

    public void doDisconnectHwDevice() {
    }

    public void doStartUpdate(int productType) {
    }

    public void doOpenInfoUrl(int productType) {
    }

    // offline functions

    public void doGenerateOtp(byte[] challenge) {
    }

    public void doGenerateSecureSequence(byte[] challenge) {
    }

    public void doProvidePin(int dialogResult, byte[] pin) {
    }

    public void doGetReSynchronizationData() {
    }

    // keystore

    public void doOpenKeystorage(byte[] password) {
        NativeCrypto.openKeystorage(password);
    }

    public void doSetPassword(byte[] password) {
        NativeCrypto.setPassword(password);
    }

    public void doResetPassword(byte[] password) {
        NativeCrypto.resetPassword(password);
    }

    public void doChangePassword(byte[] oldPassword, byte[] newPassword) {
        NativeCrypto.changePassword(oldPassword, newPassword);
    }

    // identity

    public void doCreateIdentity() {
        NativeCrypto.createIdentity();
    }

    public void doDeleteIdentity() {
        NativeCrypto.deleteIdentity();
    }

    public void doGetCertificates() {
        NativeCrypto.getCertificates();
    }

    public void doImport(int origin, byte[] data, byte[] password) {
        NativeCrypto.importIdentity(origin, data, password);
    }

    public void doExportIdentity(int origin, byte[] password) {
        NativeCrypto.exportIdentity(origin, password);
    }

    // probes and log sink

    public int nb_15() {
        return 0;
    }

    public String[] nb_12(long id) {
        return new String[0];
    }

    public void nb_16(String encodedLogText) {
    }

    // HTTP channel of HttpTransfer

    public void nb_13(boolean cookieSync) {
    }

    public int nb_11(long threadId, byte[] trustedCertsPem) {
        return 0;
    }

    public int nb_3a(long threadId, byte[] url, byte[] body, int timeout, boolean post, String[] headers) {
        return 0;
    }

    public byte[] nb_4(long threadId) {
        return null;
    }

    public void nb_6a(long threadId) {
    }

    public void nb_6b(long threadId) {
    }

    // media, messaging and access-token handles

    public long createNewMediaEncrypt() {
        return NativeCrypto.create("encrypt");
    }

    public int initMediaEncrypt(long handle) {
        return NativeCrypto.initMediaEncrypt(handle);
    }

    public int updateMediaEncrypt(long handle, byte[] input, ByteArrayOutputStream output) {
        return NativeCrypto.updateMediaEncrypt(handle, input, output);
    }

    public int finalMediaEncrypt(long handle, ByteArrayOutputStream output) {
        return NativeCrypto.finalMediaEncrypt(handle, output);
    }

    public void destroyMediaEncrypt(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewMediaDecrypt() {
        return NativeCrypto.create("decrypt");
    }

    public int initMediaDecrypt(long handle, byte[] parameter) {
        return NativeCrypto.initMediaDecrypt(handle, parameter);
    }

    public int updateMediaDecrypt(long handle, byte[] input, ByteArrayOutputStream output) {
        return NativeCrypto.updateMediaDecrypt(handle, input, output);
    }

    public int finalMediaDecrypt(long handle) {
        return NativeCrypto.finalMediaDecrypt(handle);
    }

    public void destroyMediaDecrypt(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewMediaSign() {
        return NativeCrypto.create("sign");
    }

    public int initMediaSign(long handle) {
        return NativeCrypto.initMediaSign(handle);
    }

    public int updateMediaSign(long handle, byte[] data) {
        return NativeCrypto.updateMediaSign(handle, data);
    }

    public int finalMediaSign(long handle, ByteArrayOutputStream signature) {
        return NativeCrypto.finalMediaSign(handle, signature);
    }

    public void destroyMediaSign(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewMediaVerify() {
        return NativeCrypto.create("verify");
    }

    public int initMediaVerify(long handle, byte[] rootCertificate) {
        return NativeCrypto.initMediaVerify(handle, rootCertificate);
    }

    public int updateMediaVerify(long handle, byte[] data) {
        return NativeCrypto.updateMediaVerify(handle, data);
    }

    public int finalMediaVerify(long handle, ByteArrayOutputStream data) {
        return NativeCrypto.finalMediaVerify(handle, data);
    }

    public void destroyMediaVerify(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewMessageSecurity() {
        return NativeCrypto.create("message");
    }

    public int decrypt(long handle, byte[] data, ByteArrayOutputStream output) {
        return NativeCrypto.decrypt(handle, data, output);
    }

    public int encrypt(long handle, byte[] data, Object[] envelope, ByteArrayOutputStream output) {
        return NativeCrypto.encrypt(handle, data, envelope, output);
    }

    public int sign(long handle, byte[] data, ByteArrayOutputStream output) {
        return NativeCrypto.sign(handle, data, output);
    }

    public int verify(long handle, byte[] signature, ByteArrayOutputStream first, ByteArrayOutputStream second) {
        return NativeCrypto.verify(handle, signature, first, second);
    }

    public void destroyMessageSecurity(long handle) {
        NativeCrypto.destroy(handle);
    }

    public long createNewAccessTokenSecurity() {
        return NativeCrypto.create("token");
    }

    public int generateAccessToken(long handle, byte[] nonce, ByteArrayOutputStream token) {
        return NativeCrypto.generateAccessToken(handle, nonce, token);
    }

    public int verifyAccessToken(long handle, byte[] initial, byte[] token) {
        return NativeCrypto.verifyAccessToken(handle, initial, token);
    }

    public void destroyAccessTokenSecurity(long handle) {
        NativeCrypto.destroy(handle);
    }

    public int getSsmsNodeInformation(ArrayList<String> nodeInformation) {
        return NativeCrypto.getSsmsNodeInformation(nodeInformation);
    }
}
