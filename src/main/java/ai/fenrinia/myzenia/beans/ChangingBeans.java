/*
 * Holds one named set of voice-change parameters as public float fields with matching getters and
 * setters, and it is Serializable. FenriniaDatabase.populateInitialData builds one instance per
 * JSON entry with Gson, reads only its name and stores the raw JSON string beside it.
 */
package ai.fenrinia.myzenia.beans;

import java.io.Serializable;

/**
 * Gson fills fields by matching JSON member names to these field names through reflection, not
 * through the setters, so renaming a field stops it from receiving its JSON value.
 */
public class ChangingBeans implements Serializable {

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Not set by FenriniaDatabase.populateInitialData. It is null unless the JSON string has a "key"
     * entry.
     */
    public String key;
    /**
     * populateInitialData copies this into VoiceChangeData.name; it is null when the JSON entry
     * has no "name" member.
     */
    public String name;
    /**
     * Each float stays 0 when its JSON member is absent, because Gson leaves unmatched fields at
     * their defaults.
     */
    public float shift;
    public float tune;
    public float smooth;
    public float pull;
    public float scwarp;
    public float fixed;
    public float fcorr;
    public float fwarp;
    /**
     * Names with underscores are matched by Gson exactly as written, so a JSON member must be
     * spelled eq_pitch, eq_60Hz or reverb_wet to fill the field of that name.
     */
    public float eq_pitch;
    public float eq_rate;
    public float eq_tempo;
    public float eq_60Hz;
    public float eq_230Hz;
    public float eq_910Hz;
    public float eq_3600Hz;
    public float eq_14000Hz;
    public float lforate;
    public float lfoamp;
    public float lfoshape;
    public float lfosymm;
    public float lfoquant;
    public float mix;
    public float amount;
    public float reverb_roomsize;
    public float reverb_damp;
    public float reverb_width;
    public float reverb_wet;
    public float reverb_dry;

    /**
     * The getters and setters read and write the same public fields, so direct field access and
     * accessor calls always see the same value.
     */
    public float getShift() {
        return shift;
    }

    public void setShift(float shift) {
        this.shift = shift;
    }

    public float getTune() {
        return tune;
    }

    public void setTune(float tune) {
        this.tune = tune;
    }

    public float getSmooth() {
        return smooth;
    }

    public void setSmooth(float smooth) {
        this.smooth = smooth;
    }

    public float getPull() {
        return pull;
    }

    public void setPull(float pull) {
        this.pull = pull;
    }

    public float getScwarp() {
        return scwarp;
    }

    public void setScwarp(float scwarp) {
        this.scwarp = scwarp;
    }

    public float getFixed() {
        return fixed;
    }

    public void setFixed(float fixed) {
        this.fixed = fixed;
    }

    public float getFcorr() {
        return fcorr;
    }

    public void setFcorr(float fcorr) {
        this.fcorr = fcorr;
    }

    public float getFwarp() {
        return fwarp;
    }

    public void setFwarp(float fwarp) {
        this.fwarp = fwarp;
    }

    public float getEq_pitch() {
        return eq_pitch;
    }

    public void setEq_pitch(float eq_pitch) {
        this.eq_pitch = eq_pitch;
    }

    public float getEq_rate() {
        return eq_rate;
    }

    public void setEq_rate(float eq_rate) {
        this.eq_rate = eq_rate;
    }

    public float getEq_tempo() {
        return eq_tempo;
    }

    public void setEq_tempo(float eq_tempo) {
        this.eq_tempo = eq_tempo;
    }

    public float getEq_60Hz() {
        return eq_60Hz;
    }

    public void setEq_60Hz(float eq_60Hz) {
        this.eq_60Hz = eq_60Hz;
    }

    public float getEq_230Hz() {
        return eq_230Hz;
    }

    public void setEq_230Hz(float eq_230Hz) {
        this.eq_230Hz = eq_230Hz;
    }

    public float getEq_910Hz() {
        return eq_910Hz;
    }

    public void setEq_910Hz(float eq_910Hz) {
        this.eq_910Hz = eq_910Hz;
    }

    public float getEq_3600Hz() {
        return eq_3600Hz;
    }

    public void setEq_3600Hz(float eq_3600Hz) {
        this.eq_3600Hz = eq_3600Hz;
    }

    public float getEq_14000Hz() {
        return eq_14000Hz;
    }

    public void setEq_14000Hz(float eq_14000Hz) {
        this.eq_14000Hz = eq_14000Hz;
    }

    public float getLforate() {
        return lforate;
    }

    public void setLforate(float lforate) {
        this.lforate = lforate;
    }

    public float getLfoamp() {
        return lfoamp;
    }

    public void setLfoamp(float lfoamp) {
        this.lfoamp = lfoamp;
    }

    public float getLfoshape() {
        return lfoshape;
    }

    public void setLfoshape(float lfoshape) {
        this.lfoshape = lfoshape;
    }

    public float getLfosymm() {
        return lfosymm;
    }

    public void setLfosymm(float lfosymm) {
        this.lfosymm = lfosymm;
    }

    public float getLfoquant() {
        return lfoquant;
    }

    public void setLfoquant(float lfoquant) {
        this.lfoquant = lfoquant;
    }

    public float getMix() {
        return mix;
    }

    public void setMix(float mix) {
        this.mix = mix;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getReverb_roomsize() {
        return reverb_roomsize;
    }

    public void setReverb_roomsize(float reverb_roomsize) {
        this.reverb_roomsize = reverb_roomsize;
    }

    public float getReverb_damp() {
        return reverb_damp;
    }

    public void setReverb_damp(float reverb_damp) {
        this.reverb_damp = reverb_damp;
    }

    public float getReverb_width() {
        return reverb_width;
    }

    public void setReverb_width(float reverb_width) {
        this.reverb_width = reverb_width;
    }

    public float getReverb_wet() {
        return reverb_wet;
    }

    public void setReverb_wet(float reverb_wet) {
        this.reverb_wet = reverb_wet;
    }

    public float getReverb_dry() {
        return reverb_dry;
    }

    public void setReverb_dry(float reverb_dry) {
        this.reverb_dry = reverb_dry;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
