/*
 * Maps six short keys (42, 268, 269, 270, 330 and 362) to fresh, empty message objects and returns
 * null for every other key; register hands a new instance to the base factory. None of these keys
 * has a case in this package's MessageFactory.
 */
package app.domain;

import app.device2.DeviceCacheOp;
import app.device2.DeviceFlagOp;
import app.device2.DeviceIdOp;
import app.device2.DeviceRegisterOp;
import app.serial.reader.BaseMessage;
import app.serial.reader.MessageFactory;
import codec4.Encodable;
import device.DeviceInfo2;
import device.DeviceRegistry;

public final class FirstMessageFactory extends MessageFactory {
  public static void register() {
    register(new FirstMessageFactory());
  }

  @Override
  public final Encodable findFactory(short key) {
    BaseMessage value;
    switch (key) {
      case 42:
        value = new DeviceRegistry();
        break;
      case 268:
        value = new DeviceRegisterOp();
        break;
      case 269:
        value = new DeviceCacheOp();
        break;
      case 270:
        value = new DeviceIdOp();
        break;
      case 330:
        value = new DeviceInfo2();
        break;
      case 362:
        value = new DeviceFlagOp();
        break;
      default:
        value = null;
        break;
    }
    return value;
  }
}
