/*
 * Holder for a latitude/longitude pair; a new instance already holds a Location at 0, 0, so
 * getLocation stays non-null until setLocation(null).
 */
package com.draralio.sdk.common.entity;

/**
 * 设备位置; 取不到时坐标为 0
 */
public class LocationInfo {
    private Location location = new Location();

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public static class Location {
        private double lat;
        private double lng;

        public Location() {
        }

        /**
         * Location has no setters, so its coordinates are fixed once it is built.
         */
        public Location(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
