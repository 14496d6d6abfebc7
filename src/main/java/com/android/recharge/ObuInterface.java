/*
 * Wraps one ServiceControl instance so app code can drive a Bluetooth OBU and card reader. Calls
 * cover connecting, card and ESAM APDUs, credit-load MAC exchange, record reads, RSA operations
 * and event listeners. Most public methods check that initializeObu or initialize has created the
 * ServiceControl, then delegate to it. They return either a fresh ServiceStatus (0 on success,
 * negative on failure) or the int status held in BleApi.gRetStatus, a static object shared by
 * every caller and overwritten by each operation. Most methods catch and print exceptions instead
 * of throwing, so a failed call returns its default or the last recorded status. The expected
 * order is to initialize, connect, run card operations, then disconnect and call
 * releaseLocalContext.
 */
package com.android.recharge;

import static com.lannovio.bluetooth.manage.BleApi.gRetStatus;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.lannovio.bluetooth.manage.BleApi;
import com.lannovio.bluetooth.manage.MyUtil;
import com.lannovio.bluetooth.manage.OnCardCheckListener;
import com.lannovio.bluetooth.manage.OnObuActionListener;
import com.lannovio.bluetooth.manage.OnObuFlashLedListener;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.ConnectStatus;
import etc.obu.data.CreditForLoadResult;
import etc.obu.data.Device;
import etc.obu.data.DeviceInformation;
import etc.obu.data.FunctionStatus;
import etc.obu.data.ObuInfoBasic;
import etc.obu.data.ReturnStatus;
import etc.obu.data.ServiceStatus;
import etc.obu.util.XData;

import java.util.List;

/**
 * 蓝牙ObuSDK封装Android API 应用开发者调用的例子
 */
public class ObuInterface {
    /**
     * Context handed to openService; set by the constructor and replaced by initializeObu.
     */
    private Context mContext = null;
    /**
     * Stays null until initializeObu (with a non-null callback) or initialize creates it; the null
     * checks in nearly every method fall back to FAIL or -1 while it is missing.
     */
    private ServiceControl mServiceControl;
    private ConnectStatus mConnectStatus;
    /**
     * Receives failure notices from setCallbackStatus; it is set only through initializeObu, so
     * with initialize alone failures are reported only through return values and getErrCode.
     */
    private BluetoothObuCallback mBluetoothObuCallback = null;

    /**
     * Only stores the context; no service is opened and no Bluetooth work happens until
     * initializeObu or initialize runs.
     */
    public ObuInterface(Context context) {
        mContext = context;
    }

    /**
     * Pushes the current gRetStatus error text to the callback and also fires onTransferTimeout
     * for RECV_TIMEOUT. Because it reads the shared status, it must run right after the failing
     * call that set that status. It does nothing when no callback was registered.
     */
    private void setCallbackStatus() {
        if (mBluetoothObuCallback != null) {
            mBluetoothObuCallback.onError(gRetStatus.getErrString(), "");
            // 65538: 传输超时
            if (gRetStatus.getStatus() == ReturnStatus.RECV_TIMEOUT) {
                mBluetoothObuCallback.onTransferTimeout();
            }
        }
    }

    /**
     * 初始化Obu 需要在使用时调用初始化方法 该方法可在获取Obu信息时调用
     *
     * @param context  该应用上下文
     * @param callback 回调函数接口
     */
    public void initializeObu(Context context, BluetoothObuCallback callback) {
        // With a null callback no ServiceControl is created here, so a previously created one (or
        // null) stays in place and later calls behave accordingly. Each call with a callback
        // builds a fresh ServiceControl.
        mContext = context;
        mBluetoothObuCallback = callback;
        if (mBluetoothObuCallback != null) {
            try {
                mServiceControl = new ServiceControl();
                // The callback overload of openService is used so the service can report
                // asynchronous events to the same callback.
                boolean bRet = mServiceControl.openService(mContext, mBluetoothObuCallback);
                if (bRet == true) {
                    MyUtil.writeLog("打开服务成功");
                } else {
                    // Reports whatever gRetStatus holds after openService failed; nothing in this
                    // method sets that status itself.
                    setCallbackStatus();
                    MyUtil.writeLog("打开服务失败");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接Obu 该方法可在获取Obu信息时调用
     *
     * @param bluetoothDevice 选择连接的蓝牙设备
     * @param timeOutMs       指定连接超时时间
     */
    public boolean connectObu(BluetoothDevice bluetoothDevice, int timeOutMs) {
        // bRet stays false when the service is missing or the delegate throws, so the callback is
        // notified in those cases as well.
        boolean bRet = false;
        try {
            if (mServiceControl != null) {
                bRet = mServiceControl.connectObu(bluetoothDevice, timeOutMs);
            } else {
                // Records FAIL so that setCallbackStatus below reports this case rather than a
                // status left over from an earlier call.
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (bRet == false) {
            setCallbackStatus();
        }
        return bRet;
    }

    /**
     * 将应用场景推给OBU
     *
     * @param channel 通道：ICC_CHANNEL/SE_CHANNEL/ESAM_CHANNEL
     * @param apdu    发送的APDU，为null时复位该通道模块
     */
    public void sendObuCmd(String channel, String apdu) {
        // Nothing is returned, so a failure is visible only through the callback (when one is
        // registered) or through getErrCode afterwards.
        boolean bRet = false;
        try {
            if (mServiceControl != null) {
                bRet = mServiceControl.sendObuCmd(channel, apdu);
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bRet == false) {
            setCallbackStatus();
        }
    }

    /**
     * 断电
     */
    public void EquipmentPowerDown() {
        // Same delegate call as disconnectDevice and CloseReader, but with no result of any kind;
        // it is silently skipped when no service exists.
        try {
            if (mServiceControl != null) {
                mServiceControl.disconnectDevice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开POS上下文
     */
    public void initialize() {
        // The one-argument openService registers no callback. Success or failure is only logged,
        // so a caller has to check getErrCode or the result of later calls.
        try {
            mServiceControl = new ServiceControl();
            boolean bRet = mServiceControl.openService(mContext);
            if (bRet == true) {
                MyUtil.writeLog("打开服务成功");
            } else {
                MyUtil.writeLog("打开服务失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取错误码
     *
     * @return 返回错误码和错误信息字符串
     */
    public ReturnStatus getErrCode() {
        // Returns the shared static object itself, so its code and text change with every later
        // SDK call. Read it immediately after the call of interest.
        return BleApi.gRetStatus;
    }

    /**
     * 连接指定名称的蓝牙无线读卡器
     *
     * @param deviceName OBU设备名称
     * @return 服务返回状态
     */
    public ServiceStatus connectDevice(String deviceName, String deviceAddr) {
        // If the delegate throws, the object is returned without any code or info set in this
        // method.
        ServiceStatus serviceStatus = new ServiceStatus();
        FunctionStatus status = FunctionStatus.FAIL;
        try {
            if (mServiceControl != null) {
                status = mServiceControl.connectDevice(deviceName, deviceAddr);
                // Maps the delegate's FunctionStatus to service codes: SUCCESS gives 0,
                // NO_FIND_DEVICE gives -3, BLE_INVALID gives -4, PARA_INVALID gives -2, and
                // anything else gives -1. For example, Bluetooth being off would come back as -4.
                if (status == FunctionStatus.SUCCESS) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else if (status == FunctionStatus.NO_FIND_DEVICE) {
                    serviceStatus.setServiceCode(-3); // 未搜索到指定设备
                } else if (status == FunctionStatus.BLE_INVALID) {
                    serviceStatus.setServiceCode(-4); // 蓝牙不可用
                } else if (status == FunctionStatus.PARA_INVALID) {
                    serviceStatus.setServiceCode(-2); // 参数无效
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理失败
                }
                // The info text comes from gRetStatus even on success, so it carries whatever
                // message the connect attempt left there.
                serviceStatus.setServiceInfo(gRetStatus.getErrString());    // 错误原因提示
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("连接失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 连接指定名称的蓝牙无线读卡器
     *
     * @return 服务返回状态
     */
    public ServiceStatus connectDevice() {
        // The no-argument connect uses the same mapping except that PARA_INVALID is not
        // distinguished and falls into -1.
        ServiceStatus serviceStatus = new ServiceStatus();
        FunctionStatus status = FunctionStatus.FAIL;
        try {
            if (mServiceControl != null) {
                status = mServiceControl.connectDevice();
                if (status == FunctionStatus.SUCCESS) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else if (status == FunctionStatus.NO_FIND_DEVICE) {
                    serviceStatus.setServiceCode(-3); // 未搜索到指定设备
                } else if (status == FunctionStatus.BLE_INVALID) {
                    serviceStatus.setServiceCode(-4); // 蓝牙不可用
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理失败
                }
                serviceStatus.setServiceInfo(gRetStatus.getErrString());    // 错误原因提示
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("连接失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 断开连接OBU设备
     *
     * @return 服务返回状态
     */
    public ServiceStatus disconnectDevice() {
        // Code 0 and the disconnected message are set even when no service existed, so this result
        // does not prove that a device was connected.
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                mServiceControl.disconnectDevice();
            }

            serviceStatus.setServiceCode(0);
            serviceStatus.setServiceInfo("设备连接已断开");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 判断设备是否已断开连接
     *
     * @return true：设备已断开连接 false：设备仍然为连接状态
     */
    private boolean isDisconnected() {
        // Dereferences mServiceControl without a null check, so it is only meaningful after
        // initialization.
        return mServiceControl.getConnectStatus() == ConnectStatus.DISCONNECTED;
    }

    /**
     * 获取通行卡基本信息
     *
     * @param cardInfo 卡片信息Bean
     * @return 服务返回状态
     * 1.卡片状态
     * 2.卡片芯片号
     * 3.卡片物理序列号
     * 4.卡片发行信息
     * 5.圈存记录基本信息
     * 6.联网标志
     * 7.OBU状态信息
     */
    public ServiceStatus getCardInformation(CardInformation cardInfo) {
        // The delegate fills the caller's cardInfo in place; the returned status only says whether
        // that succeeded, with the reason text from gRetStatus.
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.getCardInformation(cardInfo);
                if (bRet == true) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理失败
                }
                serviceStatus.setServiceInfo(gRetStatus.getErrString());    // 错误原因提示
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("连接失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;

    }

    /**
     * 形成二次消费的MAC2
     *
     * @param sCardId       通行卡卡号
     * @param sTerminalNo   终端机编号
     * @param procType      交易过程代码
     * @param sPayMoney     交易金额：int值
     * @param sRand         MAC1的随机数
     * @param sOldMoney     圈存前金额
     * @param sMac1         MAC1
     * @param sPaySerial    联机交易流水号
     * @return MAC2
     */
    public String FormDataMac2(String sCardId,
                               String sTerminalNo,
                               String procType,
                               String sPayMoney,
                               String sRand,
                               String sOldMoney,
                               String sMac1,
                               String sPaySerial) {
        // Works without a connected device: the credit key is derived from the card number alone
        // by BleApi.genCreditKey, and neither mServiceControl nor gRetStatus is touched here.
        String sKey = BleApi.genCreditKey(sCardId);

        // Both amounts arrive as decimal strings and are converted to the four-byte hex form
        // expected by BleApi.FormDataMac2. This is the inverse of the bigBytesToInt(hexToBin(...),
        // 4) step in loadCreditGetMac1, so a balance reported there as 500 should be passed back
        // as "500".
        sOldMoney = MyUtil.binToHex(MyUtil.bigIntToBytes(XData.str_to_int(sOldMoney)), 0, 4);
        sPayMoney = MyUtil.binToHex(MyUtil.bigIntToBytes(XData.str_to_int(sPayMoney)), 0, 4);
        return BleApi.FormDataMac2(sCardId, sKey, sTerminalNo, procType, sPayMoney, sRand, sOldMoney, sMac1,
                sPaySerial);
    }

    /**
     * 第一步开启OBU 电子签单接口方法，然后生成Mac1
     *
     * @param sCardId     卡ID
     * @param nLoadMoney  充值的钱(分)
     * @param sTerminalNo 终端编号
     * @param pinCode     PIN码
     * @param procType    交易过程代码
     * @param keyIndex    密钥索引
     * @return 服务返回状态
     */
    public ServiceStatus loadCreditGetMac1(String sCardId, int nLoadMoney, String sTerminalNo,
                                           String pinCode, String procType, String keyIndex) {
        // sCardId is not sent to the device; it is used only to build the result string. The
        // device step uses the amount, terminal number, PIN, process code and key index.
        ServiceStatus serviceStatus = new ServiceStatus();
        CreditForLoadResult creditResult = new CreditForLoadResult();
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.loadCreditGetMac1(nLoadMoney, sTerminalNo, pinCode, procType,
                        keyIndex, creditResult);
                if (bRet == true) {
                    String sOldMoney = creditResult.creditGetOldMoney();
                    // The card returns its pre-load balance as hex; only the first four bytes are
                    // read as an integer, so a_cbb below is decimal.
                    int nOldMoney = MyUtil.bigBytesToInt(MyUtil.hexToBin(sOldMoney), 4);
                    String sResult = "";

                    // A 16-character card number is used unchanged; any other length loses its
                    // first four characters. For example, a 20-character number keeps its last 16.
                    // A number shorter than four characters makes substring throw, which is
                    // caught, and the status is returned without a code.
                    if (sCardId.length() == 16) {
                        sResult += "a_cid=" + sCardId;
                    } else {
                        sResult += "a_cid=" + sCardId.substring(4);
                    }
                    // Builds a query-style string such as
                    // a_cid=...&a_pt=1000&a_rnd=...&a_cbb=500&a_m1=...&a_on=... holding the amount
                    // in cents, the card random, the old balance, MAC1 and the online serial. A
                    // server can then compute the MAC2 that loadCreditWriteCard expects.
                    sResult += "&a_pt=" + nLoadMoney;
                    sResult += "&a_rnd=" + creditResult.creditGetRand();
                    sResult += "&a_cbb=" + nOldMoney;
                    sResult += "&a_m1=" + creditResult.creditGetMac1();
                    sResult += "&a_on=" + creditResult.creditGetPaySerial();

                    serviceStatus.setServiceCode(0); // 业务处理码
                    serviceStatus.setServiceInfo(sResult);
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理码
                    serviceStatus.setServiceInfo(gRetStatus.getErrString());
                }

            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;

    }

    /**
     * 第2步发送MAC2给Obu，写记录
     *
     * @param sDataMac2 服务器返回的MAC2
     * @return 服务返回状态
     */
    public ServiceStatus loadCreditWriteCard(String sDataMac2) {
        // Second half of the credit load: it must follow a successful loadCreditGetMac1 on the
        // same card. A null or empty MAC2 is rejected with -1 and empty info before the device is
        // contacted.
        ServiceStatus serviceStatus = new ServiceStatus();
        CreditForLoadResult creditResult = new CreditForLoadResult();
        try {
            if (sDataMac2 != null && sDataMac2.length() != 0) {
                if (mServiceControl != null) {
                    boolean bRet = mServiceControl.loadCreditWriteCard(sDataMac2, creditResult);
                    if (bRet == true) {
                        serviceStatus.setServiceCode(0); // 业务处理码
                        // On success the info field carries the TAC read from the result object,
                        // not a message.
                        serviceStatus.setServiceInfo(creditResult.creditGetTac());
                    } else {
                        serviceStatus.setServiceCode(-1); // 业务处理码
                        serviceStatus.setServiceInfo(gRetStatus.getErrString());
                    }
                } else {
                    serviceStatus.setServiceCode(-1);
                    serviceStatus.setServiceInfo("");
                }
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 获取蓝牙OBU基本信息
     *
     * @return 成功时返回设备基本信息，失败时为空
     */
    public DeviceInformation getDeviceInformation() {
        // Returns null when not initialized, without setting gRetStatus, so getErrCode does not
        // explain this case.
        if (mServiceControl == null) {
            return null;
        }
        return mServiceControl.getDeviceInformation();
    }

    /**
     * 读取用户持卡交易记录
     *
     * @param pin             卡片PIN
     * @param maxRecordNumber 最大交易记录数量
     * @param cardRecordList  卡交易信息列表
     * @return 服务返回状态
     */
    public ServiceStatus readCardTransactionRecord(
            String pin,
            int maxRecordNumber,
            List<CardTransactionRecord> cardRecordList) {
        // Records are appended by the delegate into the caller's list; maxRecordNumber is passed
        // through unchanged, and no limit is enforced here.
        ServiceStatus serviceStatus = new ServiceStatus();

        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.readCardTransactionRecord(pin, maxRecordNumber, cardRecordList);
                if (bRet == true) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理码
                }
                serviceStatus.setServiceInfo(gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 读取用户卡片累计交易扣费记录
     *
     * @param maxRecordNumber 最大记录数量
     * @param cardRecordList  卡交易信息列表
     * @return 服务返回状态
     */
    public ServiceStatus readCardConsumeRecord(
            int maxRecordNumber,
            List<CardConsumeRecord> cardRecordList) {
        // Same shape as readCardTransactionRecord but takes no PIN; the list is filled by the
        // delegate.
        ServiceStatus serviceStatus = new ServiceStatus();

        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.readCardConsumeRecord(maxRecordNumber, cardRecordList);
                if (bRet == true) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理码
                }
                serviceStatus.setServiceInfo(gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;

    }

    /**
     * 读取卡持有人信息
     *
     * @param pin       卡片PIN
     * @param cardOwner 卡片持有人信息Bean
     * @return 服务返回状态
     */
    public ServiceStatus readCardOwnerRecord(String pin, CardOwner cardOwner) {
        // The delegate fills cardOwner in place using the PIN; the code is 0 or -1 and the text
        // comes from gRetStatus.
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.readCardOwnerRecord(pin, cardOwner);
                if (bRet == true) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理码
                }
                serviceStatus.setServiceInfo(gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * @param debug      开启日志调试
     * @param msgID      报文id
     * @param requestMsg 将要转发到CPU卡的APDU
     * @param reqLen     请求APDU长度
     * @param resMsg     接收CPU卡返回APDU
     * @return 服务返回状态
     */
    public ServiceStatus transCommand(boolean debug, byte msgID, byte[] requestMsg, int reqLen, byte[] resMsg) {
        // Unlike most methods there is no null check: without a service the resulting exception is
        // caught and a status without a code is returned. A non-negative delegate result (the
        // reply length) maps to 0 and the length itself is not passed on; a negative result is
        // used as the service code unchanged.
        ServiceStatus serviceStatus = new ServiceStatus();

        try {
            int len = mServiceControl.transCommand(debug, msgID, requestMsg, reqLen, resMsg);
            if (len >= 0) {
                serviceStatus.setServiceCode(0); // 业务处理码
            } else {
                serviceStatus.setServiceCode(len);
            }
            serviceStatus.setServiceInfo(gRetStatus.getErrString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 读写卡片COS APDU接口
     *
     * @param apdu 接口定义的APDU
     * @return 错误码通过getErrCode()接口获取，该接口无效性说明
     */
    public String cardCommand(String apdu) {
        // The boolean passed to cosCommand picks the target: true here for the card, false in
        // esamCommand for the ESAM. Returns null without touching gRetStatus when not initialized.
        if (mServiceControl == null) {
            return null;
        }
        return mServiceControl.cosCommand(true, apdu);
    }

    /**
     * 读写ESAM COS APDU接口
     *
     * @param apdu 接口定义的APDU
     * @return 错误码通过getErrCode()接口获取，该接口无效性说明
     */
    public String esamCommand(String apdu) {
        // Same as cardCommand but routed to the ESAM by passing false.
        if (mServiceControl == null) {
            return null;
        }

        return mServiceControl.cosCommand(false, apdu);
    }

    /**
     * 释放蓝牙读写模块上下文
     *
     */
    public void releaseLocalContext() {
        try {
            if (mServiceControl != null) {
                // Closes the service but keeps the reference, so later calls still reach the
                // closed ServiceControl rather than the not-initialized branch; call initializeObu
                // or initialize again to reopen.
                mServiceControl.closeService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取读卡器当前连接状态
     *
     * @return 当前连接状态枚举
     */
    public ConnectStatus getConnectStatus() {
        // CONNECT_IDLE is returned both when no service exists and when the query throws, so it
        // does not by itself mean a live idle connection.
        try {
            if (mServiceControl != null) {
                return mServiceControl.getConnectStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ConnectStatus.CONNECT_IDLE;
    }

    /**
     * 打开蓝牙读卡器瞬间开启的等待时间
     *
     * @param timeOutSecond 接口定义超时时间
     */
    public void setTimeOutSecond(int timeOutSecond) {
        try {
            if (mServiceControl != null) {
                // Silently ignored before initialization; the value is passed to the service as
                // is.
                mServiceControl.setTimeOutSecond(timeOutSecond);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写入设备序列号
     *
     * @param deviceId 接口定义写入序列号BCD码
     * @return 服务返回状态
     */
    public ServiceStatus writeSn(String deviceId) {
        // deviceId is passed through unchanged; any BCD format check is left to the delegate.
        ServiceStatus serviceStatus = new ServiceStatus();

        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.writeSn(deviceId);
                if (bRet == true) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理码
                }
                serviceStatus.setServiceInfo(gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 选择ESAM
     *
     * @param esamNo ESAM Num
     * @return 服务返回状态
     */
    public ServiceStatus selectEsamNo(byte esamNo) {
        // Selects which ESAM later ESAM commands address; the code is 0 or -1 with the gRetStatus
        // text.
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.selectEsamNo(esamNo);
                if (bRet == true) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理码
                }
                serviceStatus.setServiceInfo(gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 触发握手协议
     *
     * @param mode 握手模式
     * @return 服务返回状态
     */
    public ServiceStatus doShakeHands(byte mode) {
        // mode is forwarded unchanged; the result follows the same 0 or -1 pattern with the
        // gRetStatus text.
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.doShakeHands(mode);
                if (bRet == true) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理码
                }
                serviceStatus.setServiceInfo(gRetStatus.getErrString());
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 扫描蓝牙设备列表
     *
     * @param deviceList 需要连接的蓝牙设备列表
     * @param timeout    超时时间
     * @return 服务返回状态
     */
    public ServiceStatus getScanResult(List<Device> deviceList, long timeout) {
        // Unlike the other ServiceStatus methods, success reports a fixed "device found" text
        // instead of the gRetStatus message. Found devices are added to the caller's list by the
        // delegate.
        ServiceStatus serviceStatus = new ServiceStatus();
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.getScanResult(deviceList, timeout);
                if (bRet == true) {
                    serviceStatus.setServiceCode(0); // 业务处理码
                    serviceStatus.setServiceInfo("搜索到设备");
                } else {
                    serviceStatus.setServiceCode(-1); // 业务处理码
                    serviceStatus.setServiceInfo(gRetStatus.getErrString());
                }
            } else {
                serviceStatus.setServiceCode(-1);
                serviceStatus.setServiceInfo("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceStatus;
    }

    /**
     * 打开蓝牙无线读卡器 OBU设备连接
     *
     * @param deviceName OBU蓝牙设备名
     * @return 成功返回0，失败返回错误码 @note 接口错误码无效性
     */
    public int OpenReader(String deviceName) {
        // For the int-returning methods, only SUCCESS or FAIL is written here; when the delegate
        // fails, the method returns whatever the delegate, or an earlier call, left in gRetStatus.
        FunctionStatus status = FunctionStatus.FAIL;
        try {
            // A null or empty name is rejected as PARA_INVALID before any Bluetooth work.
            if (deviceName == null || deviceName.isEmpty()) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);        ///< 参数无效
                return gRetStatus.getStatus();
            }

            if (mServiceControl != null) {
                // Uses the name-only connectDevice overload, unlike connectDevice(name, addr)
                // above.
                status = mServiceControl.connectDevice(deviceName);
                if (status == FunctionStatus.SUCCESS) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }

            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    /**
     * 关闭蓝牙无线读卡器 OBU设备连接
     *
     * @return 成功返回0，失败返回错误码 @note 接口错误码无效性
     */
    public int CloseReader() {
        // Always returns 0, even before initialization or after an exception.
        try {
            if (mServiceControl != null) {
                mServiceControl.disconnectDevice();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取状态
     *
     * @return 设备状态
     */
    public int QryReaderState() {
        // A non-negative value from the device is the reader state and is returned directly. A
        // negative value falls through and the gRetStatus code is returned instead.
        try {
            if (mServiceControl != null) {
                int nRet = mServiceControl.QryObuState();
                if (nRet >= 0) {
                    return nRet;
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    /**
     * Follows the int pattern: SUCCESS is set only on true, FAIL when there is no service, and
     * otherwise the delegate's status is returned.
     */
    public int ModuleReset(byte moduleNo) {
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.ModuleReset(moduleNo);
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    public int sendLightNums(int nNums, int ledId) {
        try {
            if (mServiceControl != null) {
                // Out-of-range arguments are replaced rather than rejected. A count outside 1 to
                // 100 becomes 10 and an LED id other than 0 or 1 becomes 0, with a fixed 1000 ms
                // interval. For example, nNums 0 and ledId 5 flash LED 0 ten times. Limiting the
                // count to 100 keeps the byte cast exact.
                int defaultNums = 10;
                int defaultLedId = 0;
                int interval = 1000;

                if (nNums <= 0 || nNums > 100) {
                    nNums = defaultNums;
                }

                if (ledId < 0 || ledId > 1) {
                    ledId = defaultLedId;
                }

                boolean bRet = mServiceControl.flashLight((byte) ledId, (byte) nNums, interval);
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    /**
     * A null info object is rejected before the device is queried; on success the delegate has
     * filled sysInfo in place.
     */
    public int QryReaderInfo(ObuInfoBasic sysInfo) {
        try {
            if (sysInfo == null) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.QryReaderInfo(sysInfo);
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    /**
     * 校验读卡器：前8字节为随机数，后32字节为MD5
     */
    public int CheckReader(byte[] sResut, int nLen) {

        try {
            // Exactly 40 bytes are required: bytes 0 to 7 are the random and bytes 8 to 39 the
            // expected MD5 text. A null array throws inside the try, so the previous gRetStatus
            // value is returned.
            if (sResut.length < 40 || nLen != 40) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            byte[] sRand = new byte[8];
            byte[] smd5 = new byte[32];
            System.arraycopy(sResut, 0, sRand, 0, 8);
            System.arraycopy(sResut, 8, smd5, 0, 32);

            // Both parts are turned into Strings with the platform default charset, so the MD5 is
            // compared as text, the form getAuthMd5 returns.
            String xsRand = new String(sRand);
            String xsMd5 = new String(smd5);
            if (mServiceControl != null) {
                // The reader computes its own MD5 over the same random; a match sets SUCCESS and a
                // mismatch VALID_FAIL. A null reply leaves gRetStatus as the delegate set it.
                String xsAuthMd5 = mServiceControl.getAuthMd5(xsRand);
                if (xsAuthMd5 != null) {
                    if (xsAuthMd5.equals(xsMd5)) {
                        gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                    } else {
                        gRetStatus.setStatus(ReturnStatus.VALID_FAIL, 0);
                    }
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    /**
     * nLen is forwarded unchanged as the key length; the result follows the same int status
     * pattern.
     */
    public int GenRsaKey(int nLen) {

        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.GenRsaKey(nLen);
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    /**
     * 应用上报SDK证书
     *
     * @param sCert 应用上报的证书
     * @return 服务返回状态
     */
    public int SaveCert(String sCert) {
        // A null or empty certificate is rejected as PARA_INVALID before it reaches the device.
        try {
            if (sCert == null || sCert.isEmpty()) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.SaveCert(sCert);
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    public String GetCert() {
        // Returns null on every failure path, so callers must use getErrCode for the reason; FAIL
        // is recorded only when no service exists.
        String sCert = null;
        try {
            if (mServiceControl != null) {
                sCert = mServiceControl.GetCert();
                if (sCert != null) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return sCert;
    }

    /**
     * 获取蓝牙模块RSA公钥
     *
     * @param bResult 接收公钥的缓冲区，至少128字节
     * @return 成功返回0，失败返回错误码
     */
    public int GetPubkey(byte[] bResult) {
        try {
            // The buffer must hold at least 128 bytes; a null buffer throws and the previous
            // status is returned. The hex key from the device is decoded and copied to the start
            // of bResult. A key longer than the buffer makes arraycopy throw, which is caught, and
            // SUCCESS is not set.
            if (bResult.length < 128) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            if (mServiceControl != null) {
                String xsKey = mServiceControl.GetDevPubkey();
                if (xsKey != null) {
                    MyUtil.writeLog(xsKey);
                    MyUtil.writeLog("xsKey len = " + xsKey.length());
                    byte[] result = MyUtil.hexToBin(xsKey);
                    System.arraycopy(result, 0, bResult, 0, result.length);
                    MyUtil.writeLog("pubkey len = " + result.length);
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    public int PubkeyEncypt(byte[] sData, int nLen, byte[] sResut) {
        try {
            if (sData == null || sResut == null) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            // The output must hold at least 128 bytes, and nLen must not exceed the input length.
            // Only the first nLen bytes of sData are hex-encoded and sent.
            if (sResut.length < 128 || sData.length < nLen) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            if (mServiceControl != null) {
                String xsData = MyUtil.binToHex(sData, 0, nLen);
                String xsEncypt = mServiceControl.PubkeyEncypt(xsData);
                if (xsEncypt != null) {
                    byte[] result = MyUtil.hexToBin(xsEncypt);
                    // The decoded ciphertext is copied to the start of sResut; any bytes after it
                    // keep their previous contents.
                    System.arraycopy(result, 0, sResut, 0, result.length);
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    public int PrikeyDecypt(byte[] sData, int nLen, byte[] sResut) {
        try {
            if (sResut == null || sData == null) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            // The ciphertext must be exactly 128 bytes, the same size as the buffers required by
            // the encrypt and sign calls.
            if (sData.length < nLen || nLen != 128) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            if (mServiceControl != null) {
                String xsData = MyUtil.binToHex(sData, 0, nLen);
                String xsDecry = mServiceControl.PrikeyDecypt(xsData);
                if (xsDecry != null) {
                    byte[] result = MyUtil.hexToBin(xsDecry);
                    // 首字节为解密数据长度
                    sResut[0] = (byte) result.length;
                    // Because the length byte sits at index 0, sResut needs room for the plaintext
                    // plus one. For example, a 16-byte plaintext fills indices 1 to 16 and
                    // sResut[0] is 16.
                    System.arraycopy(result, 0, sResut, 1, result.length);
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }

            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    public int GetDataSign(byte[] sData, int nLen, byte[] sResut) {
        try {
            if (sResut == null || sData == null) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            // Only the first nLen bytes of sData are sent for signing by the device key; the
            // 128-byte minimum on sResut matches the signature size the other RSA methods use.
            if (sData.length < nLen || sResut.length < 128) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            if (mServiceControl != null) {
                String xsData = MyUtil.binToHex(sData, 0, nLen);
                String xsSign = mServiceControl.PrikeySign(xsData);
                if (xsSign != null) {
                    byte[] result = MyUtil.hexToBin(xsSign);
                    System.arraycopy(result, 0, sResut, 0, result.length);
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return gRetStatus.getStatus();
    }

    public int PubkeyVerify(byte[] sData, int nLen, byte[] sSign, int nSignLen) {
        try {
            if (sSign == null || sData == null) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            // The signature must be exactly 128 bytes; data and signature are hex-encoded before
            // being passed to the device.
            if (sData.length < nLen || sSign.length < nSignLen || nSignLen != 128) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            if (mServiceControl != null) {

                String srcdata = MyUtil.binToHex(sData, 0, nLen);
                String signdata = MyUtil.binToHex(sSign, 0, nSignLen);
                boolean bRet = mServiceControl.PubkeyVerify(srcdata, signdata);
                // On a false result, a specific error already set by the delegate is kept. Only a
                // leftover SUCCESS is overwritten, so a failed verification never reports SUCCESS.
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                } else if (gRetStatus.getStatus() == ReturnStatus.SUCCESS) {
                    gRetStatus.setStatus(ReturnStatus.FAIL, 0);   // 签名与数据不符：各条指令都成功但hash不同
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return gRetStatus.getStatus();
    }

    /**
     * @param type    选择通道
     * @param apdu    请求APDU
     * @param resData 返回数据
     * @return 服务返回状态
     */
    public int SendReaderApdu(byte type, String apdu, String[] resData) {
        // resData must have at least one slot; the reply is written to resData[0], or null on
        // failure. The type byte selects the channel through the byte overload of cosCommand.
        try {
            if (apdu == null || resData == null) {
                gRetStatus.setStatus(ReturnStatus.PARA_INVALID, 0);
                return gRetStatus.getStatus();
            }
            if (mServiceControl != null) {
                resData[0] = mServiceControl.cosCommand(type, apdu);
                if (resData[0] != null) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gRetStatus.getStatus();
    }

    /**
     * 开启/关闭卡片检测监听
     *
     * @param bOnOff   开启/关闭 检测过车与否
     * @param nInterval 检测轮训时间(ms)
     * @param listener 返回过车或者离车的触发事件
     * @return 服务返回状态
     */
    public int startCardCheckListener(boolean bOnOff, int nInterval, OnCardCheckListener listener) {
        // An interval outside 1000 to 120000 ms falls back to 2000. For example, 500 becomes 2000.
        // The adjustment is applied even when bOnOff turns the check off.
        int defaultInterval = 2000; /// 默认2S
        if (nInterval < 1000 || nInterval > 120000) {
            nInterval = defaultInterval;
        }

        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.checkCard(bOnOff, nInterval, listener);
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return gRetStatus.getStatus();
    }

    /**
     * Turns event monitoring on or off through checkTamper, with the listener receiving the
     * device's action events; the status follows the same int pattern.
     */
    public int startObuActionListener(boolean bOnOff, OnObuActionListener listener) {
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.checkTamper(bOnOff, listener);
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gRetStatus.getStatus();
    }

    /**
     * Registers the listener with checkFlash; there is no off switch, and the result uses the same
     * int pattern.
     */
    public int startObuFlashLedListener(OnObuFlashLedListener listener) {
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.checkFlash(listener);
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gRetStatus.getStatus();
    }

    /**
     * 测试接口
     */
    public int CreateFile() {
        // Status follows the same int pattern: SUCCESS on true, FAIL without a service, otherwise
        // the delegate's status.
        try {
            if (mServiceControl != null) {
                boolean bRet = mServiceControl.CreateFile();
                if (bRet) {
                    gRetStatus.setStatus(ReturnStatus.SUCCESS, 0);
                }
            } else {
                gRetStatus.setStatus(ReturnStatus.FAIL, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gRetStatus.getStatus();
    }

    /**
     * 获取APILIB 版本号
     *
     * @return 版本号字符串
     */
    public String SdkVersion() {
        // Returns a fixed string and needs no initialization or device.
        return "Ble-SDK-V1.3.26";
    }
}
