/*
 * Maps a traffic JSON message to a LogoEnum: a metro Type is checked before Sender, and any
 * message that matches nothing falls back to dsb.
 */
@file:JvmName("TrafficDetailsActivityKt")

package dk.quanelio.rejsekort.activities

import dk.quanelio.rejsekort.getStringOrNull
import org.json.JSONObject

fun JSONObject.getLogoEnum(): LogoEnum {
    return if (getStringOrNull("Type") == "M1-M2") {
        LogoEnum.m1m2
    } else if (getStringOrNull("Type") == "M3-M4") {
        LogoEnum.m3m4
    } else if (getStringOrNull("Sender") == "Tog") {
        LogoEnum.dsb
    } else if (getStringOrNull("Sender") == "S-tog") {
        LogoEnum.stog
    } else {
        LogoEnum.dsb
    }
}
