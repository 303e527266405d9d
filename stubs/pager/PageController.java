package pager;

/** Stand-in for a ViewPager2-based controller that receives page selection and scroll-state changes. */
public class PageController {
    public static void dispatchSelected(PageController controller, int position) {
    }

    public static void dispatchStateChanged(PageController controller, int state) {
    }
}
