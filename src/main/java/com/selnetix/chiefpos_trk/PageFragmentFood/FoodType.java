/*
 * Maps each food category to the integer code that FoodFragment passes to GetFoodInfoAsync to
 * fetch that category.
 */
package com.selnetix.chiefpos_trk.PageFragmentFood;

public enum FoodType {
    RESTAURANT(1), COFFEE(2), FOOD_COURT(3), VEGAN(4);

    public int value;

    FoodType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
