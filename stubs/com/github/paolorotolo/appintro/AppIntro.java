package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppIntro library: a slide pager with a bar holding a skip button and a button
 * that goes to the next slide, or finishes on the last one.
 */
public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private AppIntroViewPager pager;
    private LinearLayout bar;
    private Button skipButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new AppIntroViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        skipButton = new Button(this);
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        doneButton = new Button(this);
        // One button here both moves to the next slide and finishes on the last one, and it shows
        // the done text on every slide. The AppIntro library instead has a separate next button
        // and shows the done button only on the last slide.
        doneButton.setOnClickListener(v -> {
            if (pager.getCurrentItem() < slides.size() - 1) {
                pager.goToNextSlide();
            } else {
                onDonePressed(currentSlide());
            }
        });
        bar = new LinearLayout(this);
        bar.addView(skipButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(doneButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        pager.getAdapter().notifyDataSetChanged();
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public AppIntroViewPager getPager() {
        return pager;
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public static class AppIntroViewPager extends ViewPager {
        public AppIntroViewPager(android.content.Context context) {
            super(context);
        }

        public void goToNextSlide() {
            setCurrentItem(getCurrentItem() + 1);
        }
    }
}
