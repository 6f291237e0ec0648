/*
 * Holds three menu item ids, copied from R.id entries when the class is initialized.
 */
package app.ids;

public abstract class MenuItemIds {

    public MenuItemIds(){
    }

    public static int menuItemIdOne =  R.id.action_balance;
    public static int menuItemIdTwo =  R.id.action_balance1;
    public static int menuItemIdThree =  R.id.action_balance2;
}
