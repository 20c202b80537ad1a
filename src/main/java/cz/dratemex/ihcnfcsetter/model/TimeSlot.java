/*
 * Serializable value holding an hour, a minute and a Calendar date.
 */
package cz.dratemex.ihcnfcsetter.model;

import java.io.Serializable;
import java.util.Calendar;

public class TimeSlot implements Serializable {

  public int hour;

  public int minute;

  public Calendar date;

}
