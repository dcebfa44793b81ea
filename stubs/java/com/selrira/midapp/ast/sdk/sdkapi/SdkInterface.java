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
    }

    public void doRegisterOfflineFunctions(Object[][] callbacks) {
    }

    public void doRegisterMessaging(Object[][] callbacks) {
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
    }

    public void doSetPassword(byte[] password) {
    }

    public void doResetPassword(byte[] password) {
    }

    public void doChangePassword(byte[] oldPassword, byte[] newPassword) {
    }

    // identity

    public void doCreateIdentity() {
    }

    public void doDeleteIdentity() {
    }

    public void doGetCertificates() {
    }

    public void doImport(int origin, byte[] data, byte[] password) {
    }

    public void doExportIdentity(int origin, byte[] password) {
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
        return 0;
    }

    public int initMediaEncrypt(long handle) {
        return 0;
    }

    public int updateMediaEncrypt(long handle, byte[] input, ByteArrayOutputStream output) {
        return 0;
    }

    public int finalMediaEncrypt(long handle, ByteArrayOutputStream output) {
        return 0;
    }

    public void destroyMediaEncrypt(long handle) {
    }

    public long createNewMediaDecrypt() {
        return 0;
    }

    public int initMediaDecrypt(long handle, byte[] parameter) {
        return 0;
    }

    public int updateMediaDecrypt(long handle, byte[] input, ByteArrayOutputStream output) {
        return 0;
    }

    public int finalMediaDecrypt(long handle) {
        return 0;
    }

    public void destroyMediaDecrypt(long handle) {
    }

    public long createNewMediaSign() {
        return 0;
    }

    public int initMediaSign(long handle) {
        return 0;
    }

    public int updateMediaSign(long handle, byte[] data) {
        return 0;
    }

    public int finalMediaSign(long handle, ByteArrayOutputStream signature) {
        return 0;
    }

    public void destroyMediaSign(long handle) {
    }

    public long createNewMediaVerify() {
        return 0;
    }

    public int initMediaVerify(long handle, byte[] rootCertificate) {
        return 0;
    }

    public int updateMediaVerify(long handle, byte[] data) {
        return 0;
    }

    public int finalMediaVerify(long handle, ByteArrayOutputStream data) {
        return 0;
    }

    public void destroyMediaVerify(long handle) {
    }

    public long createNewMessageSecurity() {
        return 0;
    }

    public int decrypt(long handle, byte[] data, ByteArrayOutputStream output) {
        return 0;
    }

    public int encrypt(long handle, byte[] data, Object[] envelope, ByteArrayOutputStream output) {
        return 0;
    }

    public int sign(long handle, byte[] data, ByteArrayOutputStream output) {
        return 0;
    }

    public int verify(long handle, byte[] signature, ByteArrayOutputStream first, ByteArrayOutputStream second) {
        return 0;
    }

    public void destroyMessageSecurity(long handle) {
    }

    public long createNewAccessTokenSecurity() {
        return 0;
    }

    public int generateAccessToken(long handle, byte[] nonce, ByteArrayOutputStream token) {
        return 0;
    }

    public int verifyAccessToken(long handle, byte[] initial, byte[] token) {
        return 0;
    }

    public void destroyAccessTokenSecurity(long handle) {
    }

    public int getSsmsNodeInformation(ArrayList<String> nodeInformation) {
        return 0;
    }
}
