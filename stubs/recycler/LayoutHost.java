package recycler;

/** Stand-in for the RecyclerView LayoutManager an OrientationHelper measures (androidx.recyclerview). */
public class LayoutHost {
}
