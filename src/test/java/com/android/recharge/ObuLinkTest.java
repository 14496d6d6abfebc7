/*
 * Checks ObuInterface's link life cycle with a new ObuStandIn and Host for each test, released
 * after each. The tests cover binding and unbinding BlueToothService, scanning and three connect
 * and disconnect pairs. They also check the codes and texts returned when the address is
 * malformed, Bluetooth is off, the service is gone or no OBU is linked. Connects and disconnects
 * are confirmed through Host.await, because those callbacks arrive asynchronously.
 */
package com.android.recharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.lannovio.bluetooth.manage.ConfigFile;

import etc.obu.data.CardInformation;
import etc.obu.data.ConnectStatus;
import etc.obu.data.Device;
import etc.obu.data.ReturnStatus;
import etc.obu.data.ServiceStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ObuStandIn;

/** The link through ObuInterface: open and release the SDK, scan, connect and disconnect; the refusals before a link. */
@RunWith(RobolectricTestRunner.class)
public class ObuLinkTest {

    private ObuStandIn standIn;
    private Host host;

    @Before
    public void open() {
        standIn = new ObuStandIn("GDOBU-4C1B07", "C8:47:8C:4C:1B:07", null);
        // Set before Host is built so that the scan reports this signal strength.
        standIn.rssi = -71;
        host = new Host(standIn);
    }

    @After
    public void release() {
        host.obu.releaseLocalContext();
    }

    @Test
    public void openBindsTheServiceAndReleaseUnbindsIt() {
        // Host's constructor bound exactly one service connection.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals(ConnectStatus.CONNECT_IDLE, host.obu.getConnectStatus());
        assertEquals("Ble-SDK-V1.3.26", host.obu.SdkVersion());

        // After release, connecting fails with -4 and the service-not-found text, and the error
        // code becomes SERVICE_INVALID.
        host.obu.releaseLocalContext();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        ServiceStatus s = host.obu.connectDevice(standIn.name, standIn.address);
        assertEquals(-4, s.getServiceCode());
        assertEquals("未找到蓝牙服务", s.getServiceInfo());
        assertEquals(ReturnStatus.SERVICE_INVALID, host.obu.getErrCode().getStatus());

        // initialize binds again, and idling the main looper delivers the connection.
        host.obu.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void scanListsTheAdvertisingObu() {
        List<Device> devices = new ArrayList<Device>();
        // The scan returns only the one device, with the ObuStandIn's name, address and RSSI.
        assertEquals(0, host.obu.getScanResult(devices, 2000).getServiceCode());
        assertEquals(1, devices.size());
        assertEquals("GDOBU-4C1B07", devices.get(0).getDeviceName());
        assertEquals("C8:47:8C:4C:1B:07", devices.get(0).getAddress());
        assertEquals(-71, devices.get(0).getRssi());
    }

    @Test
    public void connectAndDisconnectByAddressByNameAndByDevice() throws InterruptedException {
        // connectDevice returns 0 at once, but the link is ready only once onConnectSuccess
        // arrives and services are discovered.
        ServiceStatus s = host.obu.connectDevice(standIn.name, standIn.address);
        assertEquals(0, s.getServiceCode());
        assertEquals("操作成功", s.getServiceInfo());
        host.await("onConnectSuccess");
        assertEquals(ConnectStatus.SERVICES_DISCOVERED, host.obu.getConnectStatus());
        // Connecting writes the SDK's MAC into the ObuStandIn, and the two must match.
        assertArrayEquals(ConfigFile.getMacAddr(), standIn.mac);     // the SDK bound the OBU to its MAC

        assertEquals(0, host.obu.disconnectDevice().getServiceCode());
        host.await("onDisconnect");
        assertEquals(ConnectStatus.DISCONNECTED, host.obu.getConnectStatus());
        // After the disconnect no device information is kept, and the error code reports
        // disconnected.
        assertNull(host.obu.getDeviceInformation());
        assertEquals(ReturnStatus.DISCONNECTED, host.obu.getErrCode().getStatus());
        assertEquals("蓝牙未连接", host.obu.getErrCode().getErrString());

        // OpenReader connects by name and returns with services already discovered, without
        // waiting on a callback.
        assertEquals(0, host.obu.OpenReader(standIn.name));
        assertEquals(ConnectStatus.SERVICES_DISCOVERED, host.obu.getConnectStatus());
        assertEquals(0, host.obu.CloseReader());
        host.await("onDisconnect");

        // connectObu takes the BluetoothDevice itself. EquipmentPowerDown also ends the link with
        // onDisconnect.
        assertTrue(host.obu.connectObu(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(standIn.address), 5000));
        host.await("onConnectSuccess");
        host.obu.EquipmentPowerDown();
        host.await("onDisconnect");
    }

    @Test
    public void connectRefusesABadMacAndBluetoothOff() {
        // An address one octet short is a parameter error, -2, checked while Bluetooth is still
        // on.
        ServiceStatus s = host.obu.connectDevice(standIn.name, "C8:47:8C:4C:1B");
        assertEquals(-2, s.getServiceCode());
        assertEquals("指令参数错误", s.getServiceInfo());

        // With the adapter off, connecting gives -4 and status BT_DISABLE, and scanning gives -1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        s = host.obu.connectDevice(standIn.name, standIn.address);
        assertEquals(-4, s.getServiceCode());
        assertEquals("蓝牙未打开", s.getServiceInfo());
        assertEquals(ConnectStatus.BT_DISABLE, host.obu.getConnectStatus());
        assertEquals(-1, host.obu.getScanResult(new ArrayList<Device>(), 2000).getServiceCode());
    }

    @Test
    public void callsBeforeAConnectionFailWithNotConnected() {
        // With no link, the card, recharge and pass-through calls each fail: -1 for ServiceStatus
        // results, null for cardCommand, and the error code DISCONNECTED.
        ServiceStatus s = host.obu.getCardInformation(new CardInformation());
        assertEquals(-1, s.getServiceCode());
        assertEquals("蓝牙未连接", s.getServiceInfo());
        assertEquals(-1, host.obu.loadCreditGetMac1("44011801230000054321", 100, "112233445566", "123456", "02", "01")
                .getServiceCode());
        assertNull(host.obu.cardCommand("00A40000021001"));
        assertEquals(ReturnStatus.DISCONNECTED, host.obu.getErrCode().getStatus());
    }
}
