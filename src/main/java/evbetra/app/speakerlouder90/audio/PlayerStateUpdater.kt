/*
 * Pushes the fragment's volume and boost state into its dials, labels, icons, stored flags and the
 * speaker service. updateState reads the stored flags and passes them to updateVolumeState and
 * updateBoostState. updateBoostState reapplies the system boost, redraws the dial through
 * updateBoostDial and updateBoostLabel, and then calls updateBoostService. When the service is
 * running, updateBoostService sends it a message. Otherwise it starts or stops the service
 * according to the settings.
 */
@file:JvmName("PlayerStateUpdater")

package evbetra.app.speakerlouder90.audio

import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.advanceboost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.controller.bindToService
import evbetra.app.speakerlouder90.controller.isSpeakerServiceRunning
import evbetra.app.speakerlouder90.controller.restartService
import evbetra.app.speakerlouder90.controller.sendMessage
import evbetra.app.speakerlouder90.controller.updateService
import evbetra.app.speakerlouder90.utils.AnalyticsLogger.logEvent

fun updateBoostDial(fragment: AdvanceBoostFragment) {
    // The dial shows boostValue plus one; for example, 25 becomes progress 26. If the dial is
    // null, the label is drawn for progress 0.
    fragment.boostDial?.progress = fragment.systemBoost.boostValue + 1
    updateBoostLabel(fragment, fragment.boostDial?.progress ?: 0)
}
fun updateBoostService(fragment: AdvanceBoostFragment, toggle: Boolean = false) {
    var mainActivity = fragment.activity as MainActivity

    // A running service is updated by message, and the code binds first whenever no messenger is
    // held yet.
    if(mainActivity.isSpeakerServiceRunning()){
        logEvent(fragment.context, fragment.logTag, "updateBoostService","sendMessage")
        if(mainActivity.messenger == null){
            mainActivity.bindToService()
        }
        // The toggle path sends code 3 and does not restart the service. The default path sends
        // code 2 and then restarts the service.
        if(toggle){
            mainActivity.sendMessage(3, 0, 0)
        }else{
            mainActivity.sendMessage(2, 0, 0)
            (fragment.activity as? MainActivity)?.restartService()
        }
    }else{
        logEvent(fragment.context, fragment.logTag, "updateBoostService","UpdateService " + fragment.settings.isBoosted() +" || "+fragment.settings.hasEqualizer())
        // The service is started only while a boost or the equalizer is active.
        mainActivity.updateService((fragment.settings.isBoosted() || fragment.settings.hasEqualizer()))
    }
}
fun updateBoostLabel(fragment: AdvanceBoostFragment, progress: Int) {

    // Dial rotation starts at -150 degrees and turns 5.8 degrees per step
    fragment.boostDialIcon?.let {
        // For example, progress 26 gives an angle of 150.8, so the icon rotates to 0.8 degrees.
        val angle = 5.8f * progress
        it.rotation = -150 + angle
    }

    // For example, progress 26 gives perc 0.52, which becomes 52, so the label shows 50.
    val perc: Float = progress / 50f
    val boostPerc = (100 * perc).toInt() - 2
    val boostLbl = fragment.resources.getString(R.string.analogue_boost) + " " + boostPerc
    fragment.boostText?.text = boostLbl
}
/**
 * A true state turns boost off: the icon becomes button_off and booster_state is stored as false.
 * A false state does the reverse.
 */
fun updateBoostState(fragment: AdvanceBoostFragment, state: Boolean) {
    when {
        (state) -> {
            fragment.boostIcon?.setImageResource(R.drawable.button_off)
            fragment.sessionManager.putBoolean2("booster_state", false)
        }
        else -> {
            fragment.boostIcon?.setImageResource(R.drawable.button_on)
            fragment.sessionManager.putBoolean2("booster_state", true)
        }
    }
    // The current boostValue is reapplied so the system matches the new state before the dial is
    // redrawn.
    fragment.systemBoost.updateSystemBoost(fragment.systemBoost.boostValue)

    updateBoostDial(fragment)

    logEvent(fragment.context, fragment.logTag, "updateBoostState","")
    updateBoostService(fragment)
}
/**
 * Both update functions store the opposite of their argument, so passing the opposite of each
 * stored flag writes the same value back. When booster_state is missing, it defaults to true.
 */
fun updateState(fragment: AdvanceBoostFragment) {
    when {
        (fragment.sessionManager.getBoolean("volume_state")) -> updateVolumeState(fragment,false)
        else -> updateVolumeState(fragment,true)
    }
    when {
        (fragment.sessionManager.getBoolean("booster_state", true)) -> updateBoostState(fragment,false)
        else -> updateBoostState(fragment, true)
    }
}
fun updateVolDial(fragment: AdvanceBoostFragment) {
    fragment.volumeDial?.progress = fragment.systemVol.volumeLevel+1
    updateVolLabel(fragment, fragment.volumeDial?.progress ?: 0)
}
fun updateVolLabel(fragment: AdvanceBoostFragment, progress: Int) {

    // Dial rotation starts at -150 degrees and turns 5.8 degrees per step
    fragment.volumeDialIcon?.let {
        val angle = 5.8f * progress
        it.rotation = -150 + angle
    }

    val perc: Float = progress / 50f
    val volumePerc = (100 * perc).toInt() - 2
    val volumeLbl = fragment.getResources().getString(R.string.analogue_volume)+ " " + volumePerc

    fragment.volumeText?.text = volumeLbl
}
/**
 * state goes to setVolumeEnabled unchanged, while volume_state stores its opposite. A stored value
 * of true therefore means volume is disabled.
 */
fun updateVolumeState(fragment: AdvanceBoostFragment, state: Boolean) {

    when {
        (state) -> {
            fragment.muteIcon?.setImageResource(R.drawable.button_off)
        }
        else -> {
            fragment.muteIcon?.setImageResource(R.drawable.button_on)
        }
    }
    fragment.sessionManager.putBoolean2("volume_state", !state)
    fragment.systemVol.setVolumeEnabled(state)
}
