package pager;

/** Stand-in for ViewPager2's page-change callback. */
public interface PageListener {
    void onSelected(int position);

    void onStateChanged(int state);

    void onScrolled(int position, float offset);
}
