/*
 * Serializable schedule passed between screens and saved through ScheduleDao. Its id stays -1
 * until inserted, and its data holds the bytes written to the tag.
 */
package cz.dratemex.ihcnfcsetter.model;

import cz.dratemex.ihcnfcsetter.common.ByteUtils;

import java.io.Serializable;

public class Schedule implements Serializable {

  public long scheduleId = -1;

  public String name = "";

  public DeviceType type;

  public byte[] data;

  public enum DeviceType {
    undefined("undefined"),
    RFTC("RFTC-100/G"),
    SHT7("SHT-7");

    private String label;

    DeviceType(String label) {
      this.label = label;
    }

    /**
     * Matches either the enum name or the label, so "RFTC" and "RFTC-100/G" both give RFTC.
     * Unknown or null input gives undefined.
     */
    public static DeviceType find(String name) {
      for (DeviceType device : DeviceType.values()) {
        if (device.name().equals(name) || device.label.equals(name)) {
          return device;
        }
      }
      return undefined;
    }

    public String getLabel() {
      return label;
    }
  }

  public Schedule() {
  }

  public Schedule(String deviceType) {
    type = DeviceType.find(deviceType);

    // RFTC uses 225 bytes, every other type 512.
    data = new byte[512];

    if (type == DeviceType.RFTC) {
      data = new byte[225];
    }
  }

  /**
   * crc16 covers every byte except the last two and writes its result there, high byte first. For
   * 225 bytes, indices 0–222 go into slots 223 and 224.
   */
  public byte[] withChecksum() {
    byte[] crc = ByteUtils.crc16(data, 2);
    data[data.length - 2] = crc[0];
    data[data.length - 1] = crc[1];
    return data;
  }
}
