package com.elsario.drawer;

// One row of the side drawer: its name and its icon's drawable id
public class DrawerItem {

    String ItemName;
    int imgResID;

    public DrawerItem(String itemName, int imgResID) {
        this.ItemName = itemName;
        this.imgResID = imgResID;
    }
}
