/*
 * Replacement for the USB serial driver library (not served here): a CDC-ACM driver over the
 * framework's UsbDeviceConnection. Each CDC data interface is a port; the communication interface
 * before it takes the class requests for line coding and control lines, the data interface's bulk
 * endpoints carry the bytes. Reads go through a UsbRequest of one packet.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final List<UsbSerialPort> ports = new ArrayList<>();

    public CdcAcmSerialDriver(UsbDevice device) {
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = intf;
            } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                ports.add(new Port(control, intf));
            }
        }
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    static final class Port implements UsbSerialPort {
        private final UsbInterface controlInterface;
        private final UsbInterface dataInterface;
        private UsbDeviceConnection connection;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;
        private boolean dtr;
        private boolean rts;

        Port(UsbInterface controlInterface, UsbInterface dataInterface) {
            this.controlInterface = controlInterface;
            this.dataInterface = dataInterface;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
                throw new IOException("Could not claim control interface");
            }
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
                else writeEndpoint = endpoint;
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints on the data interface");
            }
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) {
                throw new IOException("Could not start reading");
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) throw new IOException("Already closed");
            connection = null;
            readRequest.close();
            current.releaseInterface(dataInterface);
            if (controlInterface != null) current.releaseInterface(controlInterface);
            current.close();
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            if (dataBits < 5 || dataBits > 8) throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            // CDC line coding: 0 = 1 stop bit, 1 = 1.5, 2 = 2.
            int charFormat;
            switch (stopBits) {
                case 1: charFormat = 0; break;
                case 3: charFormat = 1; break;
                case 2: charFormat = 2; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            if (parity < 0 || parity > 4) throw new IllegalArgumentException("Invalid parity: " + parity);
            byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits
            };
            control(SET_LINE_CODING, 0, coding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        private void control(int request, int value, byte[] data) throws IOException {
            UsbDeviceConnection current = openConnection();
            int index = controlInterface != null ? controlInterface.getId() : 0;
            int length = data != null ? data.length : 0;
            if (current.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, index, data, length, 5000) < 0) {
                throw new IOException("Control transfer 0x" + Integer.toHexString(request) + " failed");
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection current = openConnection();
            int offset = 0;
            while (offset < src.length) {
                int written = current.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
                if (written <= 0) {
                    throw new IOException("Error writing " + (src.length - offset) + " bytes at offset " + offset);
                }
                offset += written;
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection current = openConnection();
            // Each call here queues a request sized to at most one max packet and waits on it,
            // whatever the timeout, so a larger dest is never filled past one packet; the library
            // instead reads into the whole of dest and, with a nonzero timeout, uses a bulk
            // transfer rather than a queued request.
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
            if (!readRequest.queue(buffer)) throw new IOException("Read request failed");
            UsbRequest done;
            try {
                done = timeout > 0 ? current.requestWait(timeout) : current.requestWait();
            } catch (TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
            if (done == null) throw new IOException("Connection closed");
            return buffer.position();
        }

        private UsbDeviceConnection openConnection() throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) throw new IOException("Port not open");
            return current;
        }
    }
}
