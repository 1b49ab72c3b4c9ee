// Stand-in for the host framework: an alarm source told when one of its alarms is updated.
package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;

public interface BIUpdatableAlarmSource
{
  void updateAlarm(BAlarmRecord alarm);
}
