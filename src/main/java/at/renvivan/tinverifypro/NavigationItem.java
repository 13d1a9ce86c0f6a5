package at.renvivan.tinverifypro;

/**
 * One entry of the navigation drawer's menu.
 */
public class NavigationItem {
    private final String mText;

    public NavigationItem(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
