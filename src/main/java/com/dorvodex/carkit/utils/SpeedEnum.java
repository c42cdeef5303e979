/*
 * The two speed unit values, SPEED_UNIT_KM and SPEED_UNIT_MPH.
 */
package com.dorvodex.carkit.utils;

public enum SpeedEnum {
    SPEED_UNIT_KM,
    SPEED_UNIT_MPH;
}
