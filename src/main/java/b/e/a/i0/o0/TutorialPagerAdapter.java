package b.e.a.i0.o0;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welvelia.pns.R;

import java.util.List;

// One page per tutorial item: its picture, title and description.
public class TutorialPagerAdapter extends FragmentPagerAdapter {
    private final List<TutorialItem> items;

    public TutorialPagerAdapter(List<TutorialItem> items, FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        TutorialItem item = items.get(position);
        Bundle args = new Bundle();
        args.putInt("type", item.type);
        args.putString("title", item.title);
        args.putString("description", item.description);
        Fragment page = new TutorialPage();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public static class TutorialPage extends Fragment {
        // Pictures by item type: 0 launcher gesture, 1 Wi-Fi, 3 Chrome tabs, 4 tiles, 5 wallpaper.
        private static int pictureFor(int type) {
            switch (type) {
                case 0:
                    return R.drawable.tutorial_gesture;
                case 1:
                    return R.drawable.tutorial_wifi;
                case 3:
                    return R.drawable.tutorial_chrome;
                case 4:
                    return R.drawable.tutorial_tiles;
                default:
                    return R.drawable.tutorial_wallpaper;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.tutorial_page, container, false);
            Bundle args = requireArguments();
            ((ImageView) view.findViewById(R.id.tutorial_picture)).setImageResource(pictureFor(args.getInt("type")));
            ((TextView) view.findViewById(R.id.tutorial_title)).setText(args.getString("title"));
            ((TextView) view.findViewById(R.id.tutorial_description)).setText(args.getString("description"));
            return view;
        }
    }
}
