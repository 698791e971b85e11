/*
 * Captures the device manufacturer and model from android.os.Build by reflection at construction.
 * Both stay null if the lookup fails, because each exception is only printed.
 */
package com.solralio.audioreader.uniMag;

import android.os.Build;

import java.lang.reflect.Field;

public final class MPDeviceMag {
    private String manufacturer = null;
    private String model = null;

    public MPDeviceMag() {
        _initialize();
    }

    public String getManufacture() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    private void _initialize() {
        try {
            Class<Build> build_class = Build.class;
            Field manufacturerField = build_class.getField("MANUFACTURER");
            manufacturer = (String) manufacturerField.get(new Build());

            // Reached only after manufacturer is set, so a failure here leaves manufacturer filled
            // and model null.
            Field modelField = build_class.getField("MODEL");
            model = (String) modelField.get(new Build());

        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
