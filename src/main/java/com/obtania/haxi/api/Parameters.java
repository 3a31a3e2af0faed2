/*
 * Request parameter names that Service uses as the keys of the name/value pairs it sends for each
 * action. Only the string values go over the wire, and some differ from the constant names.
 * BIRTHDAY is sent as "dateofbirth", ALLOW_EMAIL as "allowcontactbyemail", and ALLOW_PHONE as
 * "allowcontactbyphone". Like Actions, the interface is package-private.
 */
package com.obtania.haxi.api;

/**
 * List of Haxi API parameter names
 *
 */
interface Parameters {

    /**
     * getNearbyDrivers, getVehicle and getPerson add this key only when an auth key is given.
     * Every other action that takes one always adds it.
     */
    public static final String AUTH_KEY = "authkey";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String ACCESS_TOKEN = "accesstoken";
    public static final String LAT = "lat";
    public static final String LON = "lon";
    public static final String RADIUS = "radius";
    public static final String IS_DRIVER = "isdriver";
    public static final String IS_AVAILABLE = "isavailable";
    /**
     * getPerson, getMutualFriends and the two favourites actions send the user id under this key.
     * getVehicle sends it under USER_PID instead.
     */
    public static final String PID = "pid";
    public static final String AVAILABLE_FROM = "availablefrom";
    public static final String AVAILABLE_TO = "availableto";
    public static final String MESSAGE = "message";
    public static final String USER_PID = "userpid";
    public static final String LOCATION_NAME = "locationname";
    public static final String LOCATION_LAT = "locationlat";
    public static final String LOCATION_LON = "locationlon";
    public static final String DESCRIPTION = "description";
    public static final String FIRST_NAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String EMAIL = "email";
    public static final String PHONE_NUMBER = "phonenumber";
    public static final String VISIBILITY = "visibility";
    public static final String BIRTHDAY = "dateofbirth";
    public static final String GENDER = "gender";
    public static final String LANGUAGE = "language";
    public static final String CURRENCY = "currency";
    public static final String ALLOW_EMAIL = "allowcontactbyemail";
    public static final String ALLOW_PHONE = "allowcontactbyphone";
    public static final String NUM_SEATS = "numseats";
    public static final String MODEL = "model";
    public static final String MAKE = "make";
    /**
     * This is not a form field. It is the name given to the uploaded stream in the picture upload
     * calls.
     */
    public static final String FILE = "file";
    public static final String DRIVERS_LICENSE_RECEIVED_AT = "driverslicensereceivedat";
}
