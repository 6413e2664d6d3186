/*
 * Enumerates local notification kinds, each paired with a fixed integer code that getValue
 * returns.
 */
package com.telvator.bfgunityandroid.localNotificationsHack;

public enum LocalNotificationType
{
	Unknown(0), Life(1), Day1(2), Day3(3), Day5(4), Day15(5);

	private final int value;

	LocalNotificationType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
}
