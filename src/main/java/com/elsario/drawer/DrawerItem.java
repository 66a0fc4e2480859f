package com.elsario.drawer;

// One row of the side drawer: its name and its icon's drawable id
public class DrawerItem {

    String itemName;
    int imgResID;

    public DrawerItem(String itemName, int imgResID) {
        this.itemName = itemName;
        this.imgResID = imgResID;
    }
}
