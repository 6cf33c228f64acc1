package com.jalnoMex.data;

/**
 * Класс событий
 */
public class Events {

    public static final int ON_WAY = 0; // еду к клиенту
    public static final int ARRIVED = 1; // приехал к клиенту
    public static final int GARBADGE_LOADED = 2; // погрузил
    public static final int ON_WAY_LANDFILL = 3; // еду на полигон/свалку
    public static final int ARRIVED_ON_LANDFILL = 4; // приехал на полигон/свалку
    public static final int UNLOAD_ON_LADFILL = 5; // выгрузил
    public static final int NOT_ARRIVED = 8; // не приехал
    public static final int GARBADGE_NOT_LOADED = 9; // не погрузил

}
