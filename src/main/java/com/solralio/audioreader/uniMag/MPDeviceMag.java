package com.solralio.audioreader.uniMag;

import android.os.Build;

import java.lang.reflect.Field;

public final class MPDeviceMag {
    private String manufacturer = null;
    private String model = null;

    public MPDeviceMag() {
        _intialize();
    }

    public String getManufacture() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    /**
     * Reads Build.MANUFACTURER and MODEL by reflection. On any caught failure the remaining fields
     * stay null, so both getters may return null.
     */
    private void _intialize() {
        try {
            Class<Build> build_class = Build.class;
            Field manu_field = build_class.getField("MANUFACTURER");
            // Both fields are static, so the Build instance passed to get is ignored.
            manufacturer = (String) manu_field.get(new Build());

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
