/*
 * Lets a user build one of several card templates, preview it, and send it back as JSON to the
 * activity that opened this one. A tab bar picks the template: mediaCardType is the tab position
 * plus one. A switch toggles between read-only labels and editable fields, and TextWatchers copy
 * each edit into the CardType1 to CardType4 models. Media buttons record which card and slot
 * asked, then open a gallery activity, after a runtime permission request if needed, and
 * onActivityResult writes the picked files into that target. The Done button validates the active
 * template, builds a JSON object and finishes with it as the result.
 */
package io.garronex;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.text.TextUtilsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;

import io.garronex.adapter.CardListAdapter;
import io.garronex.adapter.CardMessageCarouselAdapter;
import io.garronex.adapter.CardSliderViewPager;
import io.garronex.adapter.PagingDotAdapter;
import io.garronex.custom.VerticalScrollview;
import io.garronex.model.CardCarousel;
import io.garronex.model.CardListItem;
import io.garronex.model.CardSliderItem;
import io.garronex.model.CardType1;
import io.garronex.model.CardType2;
import io.garronex.model.CardType3;
import io.garronex.model.CardType4;
import io.garronex.util.Helper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaCardPostActivity extends AppCompatActivity {
    private RTApi rtApi;
    private RTManager rtT1TitleManager;
    private RTManager rtT1DescManager;
    private RTManager rtT2TitleManager;
    private RTManager rtT2DescManager;
    /**
     * Always this activity. It is set first in onCreate so that the intents, adapters and toasts
     * built later have a context.
     */
    private Context mContext;
    /**
     * Tab labels from the card_types array. Label index i belongs to template i+1, and the label
     * with " Card" appended becomes the action-bar title when its tab is selected.
     */
    private String[] cardTypes;
    private RelativeLayout panelT1Photo;
    private ImageView btnT2EditTitleRTE,btnT2DescRTE;
    private LinearLayout panelEditT2Title,panelEditT2Desc;
    private CardView panelT1Card,panelT2Card,panelT3Card,panelT4Card,panelT5Card,panelT6Card;
    private ImageView imgCardT2Photo,imgT1ICO,imgT2ICO,imgT3ICO,imgT2VideoPlay;
    private EditText txtT1TagTitle,txtT1CardTitle,txtT1CardDesc;
    private EditText txtT2TagTitle,txtT2CardTitle,txtT2CardDesc;
    private EditText txtT3TagTitle;
    private EditText txtT4TagTitle;
    private EditText txtT5TagTitle;
    private EditText txtT6TagTitle;
    private TextView labelT1TagTitle,labelT1CardTitle,labelT1CardDesc;
    private TextView labelT2TagTitle,labelT2CardTitle,labelT2CardDesc;
    private TextView labelT3TagTitle;
    private TextView labelT4TagTitle;
    private TextView labelT5TagTitle;
    private TextView labelT6TagTitle;
    private TextView labelMediaPublishedDate,labelArticlePublishedDate;
    private RecyclerView listCardT3Carousel,listCardT4,listPagingPhotos,listCardT6;
    private LinearLayout panelT1CardEditPhoto,panelT2CardEditPhoto;
    private ImageView btnT1AddAudio,btnT1AddVideo,btnT1AddPhoto;
    private ImageView btnT2AddAudio,btnT2AddVideo,btnT2AddPhoto;
    private LinearLayout btnAddNewCarousel,btnAddBulkMediaCarousel,panelAddNewCarousel;
    private LinearLayout btnAddNewListItem,btnAddBulkListItems,panelAddNewListItem, btnAddNewAddressItem,btnAddNewCustomItem;
    private LinearLayout panelT3CardBulkMedia,panelT4CardBulkMedia;
    private ImageView btnT3AddBulkAudio,btnT3AddBulkVideo,btnT3AddBulkPhoto;
    private ImageView btnT4AddBulkAudio,btnT4AddBulkVideo,btnT4AddBulkPhoto;
    /**
     * Built once in initUI. The edit switch, the add buttons and the media results redraw them in
     * place with notifyDataSetChanged.
     */
    private CardMessageCarouselAdapter cardMessageCarouselAdapter;
    private CardListAdapter cardListAdapter;
    /**
     * A new instance replaces this after every T1 media pick, and removeSliderItem notifies
     * whichever instance is current.
     */
    private CardSliderViewPager cardSliderViewPager;
    /**
     * Null until updateSliderDots first runs with two or more slides.
     */
    private PagingDotAdapter pagingDotAdapter;
    private NestedScrollView panelT4CardList;
    private RelativeLayout listCardT5;
    /**
     * Active template, counted from 1: tab position plus one. It defaults to 1 and is overwritten
     * from the "type" extra. It decides both which panel showTemplate shows and which branch the
     * Done button validates.
     */
    private int mediaCardType=1;
    /**
     * One model per postable template. The watchers and media results write into these, and the
     * slider, carousel and list adapters are handed their item lists. So every add or remove on
     * those lists is followed by a notify or by a new adapter.
     */
    private CardType1 cardType1 = new CardType1();
    private CardType2 cardType2 = new CardType2();
    private CardType3 cardType3 = new CardType3();
    private CardType4 cardType4 = new CardType4();
    /**
     * The carousel item whose own media button was pressed. addCarouselPhoto, addCarouselVideo and
     * addCarouselAudio set it, and the slot-3 result branches write the picked file into it.
     */
    private CardCarousel imgCarousel;
    /**
     * Plays the same role as imgCarousel for one list item: the addListItem methods set it and the
     * slot-5 result branches fill it.
     */
    private CardListItem imgCardListItem;
    private VerticalScrollview scrollViewMediaCard;
    /**
     * Sent to the gallery as "isMulti". It is 1 for the T1 slider and the bulk buttons, and 0
     * where one file fills one slot. It lives in a field so that onRequestPermissionsResult can
     * reopen the gallery with the same value.
     */
    private int isMultiple=0;
    /**
     * Which slot a photo pick is for: 1 T1 slider, 2 T2 single media, 3 one carousel item, 4 T3
     * bulk add, 5 one list item, 6 T4 bulk add. It is never reset. The result handler only acts
     * when this code and the type of imgReqObject agree.
     */
    private int imgReqFor=-1;
    /**
     * Slot codes for video and audio picks, numbered like imgReqFor. Each media kind keeps its own
     * code, while imgReqObject is shared by all three kinds.
     */
    private int videoReqFor=-1;
    private int audioReqFor=-1;
    /**
     * The image view where a T2 pick is previewed. Only the three T2 media buttons set it.
     */
    private ImageView imgReqView;
    /**
     * Model of the card that last asked for media. Every media button overwrites it, and the
     * result branches test it with instanceof together with the slot code. For example, a photo
     * result with imgReqFor 1 is applied only if the latest request came from a CardType1 button.
     */
    private Object  imgReqObject;
    /**
     * Ratio string sent to the gallery: "16:9" for T1 and carousel picks, "4:4" for T2 and list
     * picks. It is kept in a field for the permission relaunch, like isMultiple.
     */
    private String imgRatio;
    private TabLayout tabCards;
    /**
     * Checked means edit mode: editors and add panels show, and both adapters get mode 1.
     * Unchecked shows the labels and sets mode 0.
     */
    private SwitchCompat switchCardMode;
    private ViewPager viewPagerCardT1;
    private ViewGroup rte_t2_title_toolbar_container,rte_t2_desc_toolbar_container;
    private ImageView btnPostCardBack;
    private Button btnDonePostCard;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private TextView actionBarPostCardTitle;
    /**
     * Both are built in onCreate. timeFormat formats the two publish labels set at the end of
     * initUI.
     */
    private SimpleDateFormat dateFormat,timeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_message_activity);
        mContext = this;
        dateFormat = new SimpleDateFormat("d MMM yyyy");
        timeFormat = new SimpleDateFormat("hh:mm:a");
        // Extras are null when the activity is started without any; the default template 1 is then
        // kept.
        Bundle mParams = getIntent().getExtras();
        if(mParams!=null){
            // getInt returns 0 when the bundle has no "type" key. With 0, initTabs finds no start
            // tab and showTemplate takes its default branch, which changes no panel.
            mediaCardType = mParams.getInt("type");
        }
        // Called after setContentView, because every findViewById in initUI needs the layout to be
        // in place.
        initUI();
    }
    /**
     * Binds every view, seeds the models with placeholder items and attaches adapters. It then
     * builds the tabs, shows the chosen template and wires the listeners.
     */
    private void initUI(){
        scrollViewMediaCard = findViewById(R.id.scrollViewMediaCard);
        btnPostCardBack = findViewById(R.id.btnPostCardBack);
        btnDonePostCard = findViewById(R.id.btnDonePostCard);
        actionBarPostCardTitle = findViewById(R.id.actionBarPostCardTitle);

        // Read before initTabs, which creates one tab per entry.
        cardTypes = getResources().getStringArray(R.array.card_types);
        tabCards = findViewById(R.id.tabCards);
        switchCardMode = findViewById(R.id.switchCardMode);

        panelT1Card = findViewById(R.id.panelT1Card);
        panelT1Photo = findViewById(R.id.panelT1Photo);
        imgT1ICO = findViewById(R.id.imgT1ICO);
        labelT1TagTitle = findViewById(R.id.labelT1TagTitle);
        txtT1TagTitle = findViewById(R.id.txtT1TagTitle);
        viewPagerCardT1 = findViewById(R.id.imageSliderCardT1);
        panelT1CardEditPhoto = findViewById(R.id.panelT1CardEditPhoto);
        btnT1AddAudio = findViewById(R.id.btnT1AddAudio);
        btnT1AddVideo = findViewById(R.id.btnT1AddVideo);
        btnT1AddPhoto = findViewById(R.id.btnT1AddPhoto);
        labelT1CardTitle = findViewById(R.id.labelT1CardTitle);
        txtT1CardTitle = findViewById(R.id.txtT1CardTitle);
        labelT1CardDesc = findViewById(R.id.labelT1CardDesc);
        txtT1CardDesc = findViewById(R.id.txtT1CardDesc);
        labelMediaPublishedDate = findViewById(R.id.labelMediaPublishedDate);
        // The placeholder slide is added before the slider adapter is built, so the pager starts
        // with one page instead of none.
        addDefaultImageSlide();
        cardSliderViewPager = new CardSliderViewPager(mContext,cardType1.getCardSliderItemList(),false);
        viewPagerCardT1.setAdapter(cardSliderViewPager);
        listPagingPhotos = findViewById(R.id.listPagingPhotos);
        // The paging dots run horizontally under the slider. Their adapter is only created by
        // updateSliderDots, once the slider holds more than one item.
        LinearLayoutManager pagingDotLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL,false);
        listPagingPhotos.setLayoutManager(pagingDotLayoutManager);

        panelT2Card = findViewById(R.id.panelT2Card);
        imgT2ICO = findViewById(R.id.imgT2ICO);
        labelT2TagTitle = findViewById(R.id.labelT2TagTitle);
        txtT2TagTitle = findViewById(R.id.txtT2TagTitle);
        labelT2CardTitle = findViewById(R.id.labelT2CardTitle);
        panelEditT2Title = findViewById(R.id.panelEditT2Title);
        btnT2EditTitleRTE = findViewById(R.id.btnT2TitleRTE);
        txtT2CardTitle = findViewById(R.id.txtT2CardTitle);
        panelEditT2Desc = findViewById(R.id.panelEditT2Desc);
        labelT2CardDesc = findViewById(R.id.labelT2CardDesc);
        txtT2CardDesc = findViewById(R.id.txtT2CardDesc);
        btnT2DescRTE = findViewById(R.id.btnT2DescRTE);
        imgCardT2Photo = findViewById(R.id.imgCardT2Photo);
        imgT2VideoPlay = findViewById(R.id.imgT2VideoPlay);
        panelT2CardEditPhoto = findViewById(R.id.panelT2CardEditPhoto);
        btnT2AddAudio = findViewById(R.id.btnT2AddAudio);
        btnT2AddVideo = findViewById(R.id.btnT2AddVideo);
        btnT2AddPhoto = findViewById(R.id.btnT2AddPhoto);
        labelArticlePublishedDate = findViewById(R.id.labelArticlePublishedDate);

        panelT3Card = findViewById(R.id.panelT3Card);
        imgT3ICO = findViewById(R.id.imgT3ICO);
        labelT3TagTitle = findViewById(R.id.labelT3TagTitle);
        txtT3TagTitle = findViewById(R.id.txtT3TagTitle);
        panelAddNewCarousel = findViewById(R.id.panelAddNewCarousel);
        btnAddNewCarousel = findViewById(R.id.btnAddNewCarousel);
        btnAddBulkMediaCarousel = findViewById(R.id.btnAddBulkMediaCarousel);
        panelT3CardBulkMedia = findViewById(R.id.panelT3CardBulkMedia);
        btnT3AddBulkAudio = findViewById(R.id.btnT3AddBulkAudio);
        btnT3AddBulkVideo = findViewById(R.id.btnT3AddBulkVideo);
        btnT3AddBulkPhoto = findViewById(R.id.btnT3AddBulkPhoto);
        listCardT3Carousel = findViewById(R.id.listCardT3Carousel);
        LinearLayoutManager carouselLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL,false);
        listCardT3Carousel.setLayoutManager(carouselLayoutManager);
        // Two blank carousel items with isNew 0 are shown at the start. The Done button skips
        // them, and a bulk pick removes them if they are still blank.
        addDefaultCarousel();
        addDefaultCarousel();
        // The carousel adapter starts in mode 0, the same value the switch's unchecked branch
        // sets.
        cardMessageCarouselAdapter = new  CardMessageCarouselAdapter(mContext,cardType3.getCardCarouselList(),false,0);
        listCardT3Carousel.setAdapter(cardMessageCarouselAdapter);

        panelT4Card = findViewById(R.id.panelT4Card);
        labelT4TagTitle = findViewById(R.id.labelT4TagTitle);
        txtT4TagTitle = findViewById(R.id.txtT4TagTitle);
        panelAddNewListItem = findViewById(R.id.panelAddNewListItem);
        btnAddNewListItem = findViewById(R.id.btnAddNewListItem);
        btnAddBulkListItems = findViewById(R.id.btnAddBulkListItems);
        panelT4CardBulkMedia = findViewById(R.id.panelT4CardBulkMedia);
        btnT4AddBulkAudio = findViewById(R.id.btnT4AddBulkAudio);
        btnT4AddBulkVideo = findViewById(R.id.btnT4AddBulkVideo);
        btnT4AddBulkPhoto = findViewById(R.id.btnT4AddBulkPhoto);
        panelT4CardList = findViewById(R.id.panelT4CardList);
        listCardT4 = findViewById(R.id.listCardT4);
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        listCardT4.setLayoutManager(listLayoutManager);
        // Turns off the list's own nested scrolling, which leaves vertical scrolling to the
        // enclosing scroll container.
        listCardT4.setNestedScrollingEnabled(false);
        // Two blank list items with isNew 0, handled like the default carousel items above.
        addDefaultListItem();
        addDefaultListItem();
        cardListAdapter = new CardListAdapter(mContext,cardType4.getCardListItemList(),false,0);
        listCardT4.setAdapter(cardListAdapter);

        panelT5Card = findViewById(R.id.panelT5Card);
        labelT5TagTitle = findViewById(R.id.labelT5TagTitle);
        txtT5TagTitle = findViewById(R.id.txtT5TagTitle);
        listCardT5 = findViewById(R.id.listCardT5);
        btnAddNewAddressItem = findViewById(R.id.btnAddNewAddressItem);

        panelT6Card = findViewById(R.id.panelT6Card);
        labelT6TagTitle = findViewById(R.id.labelT6TagTitle);
        txtT6TagTitle = findViewById(R.id.txtT6TagTitle);
        listCardT6 = findViewById(R.id.listCardT6);
        btnAddNewCustomItem = findViewById(R.id.btnAddNewCustomItem);

        // The order matters. initTabs adds the tabs and selects the one for mediaCardType before
        // its listener exists. showTemplate then shows the matching panel directly. initListeners
        // comes last because the switch handler calls the adapters created above.
        initTabs();
        showTemplate();
        initListeners();
        // timeFormat is "hh:mm:a", a 12-hour clock. At 15:05 in an English locale the first label
        // reads "Publish on : Today at 03:05:PM". The two labels differ only in the space before
        // the colon.
        labelMediaPublishedDate.setText("Publish on : Today at "+timeFormat.format(Timestamp.now().toDate()));
        labelArticlePublishedDate.setText("Publish on: Today at "+timeFormat.format(Timestamp.now().toDate()));
    }
    /**
     * Creates one tab per card_types entry and picks an icon by position. It then selects the
     * starting tab and only afterwards registers the listener that switches templates.
     */
    private void initTabs(){
        for(int t=0;t<cardTypes.length;t++){
            TabLayout.Tab newTab = tabCards.newTab();
            newTab.setText(cardTypes[t]);
            // Positions 0 to 3 have their own icons, positions 4 to 8 share the type-5 icon, and
            // any later position gets the news icon.
            if(t==0){
                newTab.setIcon(R.drawable.ic_card_type1);
            }else if(t==1){
                newTab.setIcon(R.drawable.ic_card_type2);
            }else if(t==2){
                newTab.setIcon(R.drawable.ic_card_type3);
            }else if(t==3){
                newTab.setIcon(R.drawable.ic_card_type4);
            }else if(t==4){
                newTab.setIcon(R.drawable.ic_card_type5);
            }else if(t==5){
                newTab.setIcon(R.drawable.ic_card_type5);
            }else if(t==6){
                newTab.setIcon(R.drawable.ic_card_type5);
            }else if(t==7){
                newTab.setIcon(R.drawable.ic_card_type5);
            }else if(t==8){
                newTab.setIcon(R.drawable.ic_card_type5);
            }else{
                newTab.setIcon(R.drawable.ic_news);
            }
            tabCards.addTab(newTab);
        }
        // The tab for the template from the intent is selected here, before the listener exists.
        TabLayout.Tab startTab = tabCards.getTabAt(mediaCardType-1);
        if(startTab!=null){
            startTab.select();
        }
        // Only onTabSelected does anything; reselecting the current tab changes nothing.
        tabCards.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 2 gives mediaCardType 3, so the next Done press validates the carousel
                // card and showTemplate reveals its panel.
                mediaCardType = tab.getPosition()+1;
                actionBarPostCardTitle.setText(cardTypes[tab.getPosition()]+" Card");
                showTemplate();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
    /**
     * Wires the edit switch, the label taps, the text mirrors, the media buttons, and the back and
     * Done buttons. It is called once from initUI, after every adapter it uses exists.
     */
    private void initListeners(){
        switchCardMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Edit mode switches all four postable cards at once, whichever tab is visible:
                // labels hide, and editors and media panels show.
                if(isChecked){
                    //T1
                    labelT1CardTitle.setVisibility(View.GONE);
                    labelT1TagTitle.setVisibility(View.GONE);
                    labelT1CardDesc.setVisibility(View.GONE);
                    txtT1TagTitle.setVisibility(View.VISIBLE);
                    txtT1CardTitle.setVisibility(View.VISIBLE);
                    txtT1CardDesc.setVisibility(View.VISIBLE);
                    panelT1CardEditPhoto.setVisibility(View.VISIBLE);
                    //T2
                    labelT2TagTitle.setVisibility(View.GONE);
                    labelT2CardTitle.setVisibility(View.GONE);
                    labelT2CardDesc.setVisibility(View.GONE);
                    panelT2CardEditPhoto.setVisibility(View.VISIBLE);
                    txtT2TagTitle.setVisibility(View.VISIBLE);
                    panelEditT2Title.setVisibility(View.VISIBLE);
                    panelEditT2Desc.setVisibility(View.VISIBLE);
                    //T3
                    labelT3TagTitle.setVisibility(View.GONE);
                    txtT3TagTitle.setVisibility(View.VISIBLE);
                    // An add panel is shown only while its own tab is selected; position 2 is the
                    // carousel card. For other tabs, showTemplate shows the panel later if that
                    // tab is selected while the switch is checked.
                    if(tabCards.getSelectedTabPosition()==2){
                        panelAddNewCarousel.setVisibility(View.VISIBLE);
                    }
                    // The new mode is passed to the carousel adapter and the whole strip is
                    // redrawn, so existing rows switch mode too.
                    cardMessageCarouselAdapter.setCardMode(1);
                    cardMessageCarouselAdapter.notifyDataSetChanged();
                    //T4
                    labelT4TagTitle.setVisibility(View.GONE);
                    txtT4TagTitle.setVisibility(View.VISIBLE);
                    if(tabCards.getSelectedTabPosition()==3){
                        panelAddNewListItem.setVisibility(View.VISIBLE);
                    }
                    cardListAdapter.setCardMode(1);
                    cardListAdapter.notifyDataSetChanged();
                }else{
                    //T1
                    labelT1CardTitle.setVisibility(View.VISIBLE);
                    labelT1TagTitle.setVisibility(View.VISIBLE);
                    labelT1CardDesc.setVisibility(View.VISIBLE);
                    txtT1TagTitle.setVisibility(View.GONE);
                    txtT1CardTitle.setVisibility(View.GONE);
                    txtT1CardDesc.setVisibility(View.GONE);
                    panelT1CardEditPhoto.setVisibility(View.GONE);
                    //T2
                    labelT2TagTitle.setVisibility(View.VISIBLE);
                    labelT2CardTitle.setVisibility(View.VISIBLE);
                    labelT2CardDesc.setVisibility(View.VISIBLE);
                    panelT2CardEditPhoto.setVisibility(View.GONE);
                    txtT2TagTitle.setVisibility(View.GONE);
                    panelEditT2Title.setVisibility(View.GONE);
                    panelEditT2Desc.setVisibility(View.GONE);
                    //T3
                    labelT3TagTitle.setVisibility(View.VISIBLE);
                    txtT3TagTitle.setVisibility(View.GONE);
                    panelAddNewCarousel.setVisibility(View.GONE);
                    cardMessageCarouselAdapter.setCardMode(0);
                    cardMessageCarouselAdapter.notifyDataSetChanged();
                    //T4
                    labelT4TagTitle.setVisibility(View.VISIBLE);
                    txtT4TagTitle.setVisibility(View.GONE);
                    panelAddNewListItem.setVisibility(View.GONE);
                    cardListAdapter.setCardMode(0);
                    cardListAdapter.notifyDataSetChanged();
                }
            }
        });
        // Tapping any T1 label enters edit mode through changeModeToEdit. The same pattern is used
        // for the T2, T3 and T4 labels and for the T2 photo.
        labelT1TagTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });
        // Each editor copies its text into the matching label, so read mode shows what was typed.
        // It also copies the text into the model, which the Done button validates.
        txtT1TagTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                labelT1TagTitle.setText(s.toString());
                cardType1.setTagTitle(s.toString());
                // Any T1 edit marks cardType1 as new. That same flag decides whether the next
                // media pick replaces the lone slider item in onActivityResult.
                cardType1.setIsNew(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Keeps the dot row in step with the slider: the selected page index becomes the
        // highlighted dot.
        viewPagerCardT1.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // pagingDotAdapter is created by updateSliderDots once the slider holds more than
                // one item.
                pagingDotAdapter.setSelIndex(position);
                pagingDotAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        labelT1CardTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });
        txtT1CardTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                labelT1CardTitle.setText(s.toString());
                cardType1.setCardTitle(s.toString());
                cardType1.setIsNew(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        labelT1CardDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });
        txtT1CardDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                labelT1CardDesc.setText(s.toString());
                cardType1.setCardDesc(s.toString());
                cardType1.setIsNew(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // T1 photo pick: multi-select at 16:9 into slot 1. The request fields are set before the
        // permission check because both the direct launch and the later relaunch in
        // onRequestPermissionsResult read them.
        btnT1AddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgReqFor=1;
                imgReqObject = cardType1;
                isMultiple=1;
                imgRatio="16:9";
                // From API level M on, storage access is a runtime permission. Both read and write
                // must already be granted for the gallery to open straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                        photoIntent.putExtra("mFor","card");
                        photoIntent.putExtra("ratio",imgRatio);
                        photoIntent.putExtra("isMulti",isMultiple);
                        photoIntent.putExtra("title","Select card photo");
                        startActivityForResult(photoIntent,56462);
                    } else {
                        // The permission request reuses the gallery's request code, so
                        // onRequestPermissionsResult knows which gallery to open once both
                        // permissions are granted.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56462);
                    }
                }else{
                    // Below API level M the permissions are granted at install time, so the
                    // gallery opens directly.
                    Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                    photoIntent.putExtra("mFor","card");
                    photoIntent.putExtra("ratio",imgRatio);
                    photoIntent.putExtra("isMulti",isMultiple);
                    photoIntent.putExtra("title","Select card photo");
                    startActivityForResult(photoIntent,56462);
                }
            }
        });
        // T1 video pick: the same flow as the photo button, with the slot in videoReqFor and
        // request code 56463. No "title" extra is sent.
        btnT1AddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoReqFor=1;
                isMultiple=1;
                imgRatio="16:9";
                imgReqObject = cardType1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                        videoIntent.putExtra("mFor","card");
                        videoIntent.putExtra("isMulti",isMultiple);
                        videoIntent.putExtra("ratio",imgRatio);
                        startActivityForResult(videoIntent,56463);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56463);
                    }
                }else{
                    Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                    videoIntent.putExtra("mFor","card");
                    videoIntent.putExtra("isMulti",isMultiple);
                    videoIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(videoIntent,56463);
                }
            }
        });
        // T1 audio pick: the slot goes in audioReqFor and the request code is 56465. Multi-select
        // at 16:9, like the other T1 picks.
        btnT1AddAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioReqFor=1;
                isMultiple=1;
                imgRatio="16:9";
                imgReqObject = cardType1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                        audioIntent.putExtra("mFor","card");
                        audioIntent.putExtra("isMulti",isMultiple);
                        audioIntent.putExtra("ratio",imgRatio);
                        startActivityForResult(audioIntent,56465);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56465);
                    }
                }else{
                    Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                    audioIntent.putExtra("mFor","card");
                    audioIntent.putExtra("isMulti",isMultiple);
                    audioIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(audioIntent,56465);
                }
            }
        });
        // Tapping the T2 image only switches to edit mode; media is chosen through the three T2
        // add buttons.
        imgCardT2Photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });

        labelT2TagTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });
        txtT2TagTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                labelT2TagTitle.setText(s.toString());
                cardType2.setTagTitle(s.toString());
                cardType2.setIsNew(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        labelT2CardTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });
        // Hides the button and flips its tag between "c" and "o". The focus listener below sets
        // the tag back to "c" when the title loses focus.
        btnT2EditTitleRTE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnT2EditTitleRTE.setVisibility(View.GONE);
                // equals is called on the tag itself, so the view must already carry a tag before
                // the first click.
                if(v.getTag().equals("c")){
                    v.setTag("o");
                }else{
                    v.setTag("c");
                }
            }
        });
        txtT2CardTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    btnT2EditTitleRTE.setTag("c");
                }
            }
        });
        // The model copy is read from the field rather than from the callback's CharSequence; both
        // hold the same text at this point.
        txtT2CardTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                labelT2CardTitle.setText(s.toString());
                cardType2.setCardTitle( txtT2CardTitle.getText().toString());
                cardType2.setIsNew(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        labelT2CardDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });
        btnT2DescRTE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnT2DescRTE.setVisibility(View.GONE);
                if(v.getTag().equals("c")){
                    v.setTag("o");
                }else{
                    v.setTag("c");
                }
            }
        });
        txtT2CardDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    btnT2DescRTE.setTag("c");
                }
            }
        });
        // Unlike the title watcher, the label gets the field's text as a CharSequence rather than
        // a String copy, so any styling spans in the text reach the label as well.
        txtT2CardDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                labelT2CardDesc.setText( txtT2CardDesc.getText());
                cardType2.setCardDesc(txtT2CardDesc.getText().toString());
                cardType2.setIsNew(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // T2 takes exactly one media file at 4:4. imgReqView points the result at imgCardT2Photo
        // for the preview.
        btnT2AddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgReqFor=2;
                imgReqView = imgCardT2Photo;
                imgReqObject = cardType2;
                isMultiple=0;
                imgRatio="4:4";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                        photoIntent.putExtra("mFor","card");
                        photoIntent.putExtra("ratio",imgRatio);
                        photoIntent.putExtra("isMulti",isMultiple);
                        photoIntent.putExtra("title","Select card photo");
                        startActivityForResult(photoIntent,56462);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56462);
                    }
                }else{
                    Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                    photoIntent.putExtra("mFor","card");
                    photoIntent.putExtra("ratio",imgRatio);
                    photoIntent.putExtra("isMulti",isMultiple);
                    photoIntent.putExtra("title","Select card photo");
                    startActivityForResult(photoIntent,56462);
                }
            }
        });
        // T2 video: single-select at 4:4 into slot 2 of videoReqFor, previewed in imgCardT2Photo.
        btnT2AddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoReqFor=2;
                isMultiple=0;
                imgRatio="4:4";
                imgReqView = imgCardT2Photo;
                imgReqObject = cardType2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                        videoIntent.putExtra("mFor","card");
                        videoIntent.putExtra("isMulti",isMultiple);
                        videoIntent.putExtra("ratio",imgRatio);
                        startActivityForResult(videoIntent,56463);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56463);
                    }
                }else{
                    Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                    videoIntent.putExtra("mFor","card");
                    videoIntent.putExtra("isMulti",isMultiple);
                    videoIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(videoIntent,56463);
                }
            }
        });
        // T2 audio: single-select at 4:4 into slot 2 of audioReqFor, previewed in imgCardT2Photo.
        btnT2AddAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioReqFor=2;
                isMultiple=0;
                imgRatio="4:4";
                imgReqView = imgCardT2Photo;
                imgReqObject = cardType2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                        audioIntent.putExtra("mFor","card");
                        audioIntent.putExtra("isMulti",isMultiple);
                        audioIntent.putExtra("ratio",imgRatio);
                        startActivityForResult(audioIntent,56465);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56465);
                    }
                }else{
                    Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                    audioIntent.putExtra("mFor","card");
                    audioIntent.putExtra("isMulti",isMultiple);
                    audioIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(audioIntent,56465);
                }
            }
        });
        // Appends another blank carousel item with isNew 0, redraws, and scrolls the strip toward
        // its end.
        btnAddNewCarousel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDefaultCarousel();
                cardMessageCarouselAdapter.notifyDataSetChanged();
                listCardT3Carousel.smoothScrollToPosition(cardType3.getCardCarouselList().size());
            }
        });
        // T3 bulk photo: multi-select into slot 4. In onActivityResult each picked file becomes a
        // new carousel item, after blank items are cleared out.
        btnT3AddBulkPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgReqFor=4;
                imgReqObject = cardType3;
                isMultiple=1;
                imgRatio="16:9";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                        photoIntent.putExtra("mFor","card");
                        photoIntent.putExtra("ratio",imgRatio);
                        photoIntent.putExtra("isMulti",isMultiple);
                        photoIntent.putExtra("title","Select card photo");
                        startActivityForResult(photoIntent,56462);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56462);
                    }
                }else{
                    Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                    photoIntent.putExtra("mFor","card");
                    photoIntent.putExtra("ratio",imgRatio);
                    photoIntent.putExtra("isMulti",isMultiple);
                    photoIntent.putExtra("title","Select card photo");
                    startActivityForResult(photoIntent,56462);
                }
            }
        });
        // T3 bulk video: multi-select at 16:9 into slot 4 of videoReqFor.
        btnT3AddBulkVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoReqFor=4;
                isMultiple=1;
                imgRatio="16:9";
                imgReqObject = cardType3;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                        videoIntent.putExtra("mFor","card");
                        videoIntent.putExtra("isMulti",isMultiple);
                        videoIntent.putExtra("ratio",imgRatio);
                        startActivityForResult(videoIntent,56463);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56463);
                    }
                }else{
                    Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                    videoIntent.putExtra("mFor","card");
                    videoIntent.putExtra("isMulti",isMultiple);
                    videoIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(videoIntent,56463);
                }
            }
        });
        // T3 bulk audio: multi-select at 16:9 into slot 4 of audioReqFor.
        btnT3AddBulkAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioReqFor=4;
                isMultiple=1;
                imgRatio="16:9";
                imgReqObject = cardType3;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                        audioIntent.putExtra("mFor","card");
                        audioIntent.putExtra("isMulti",isMultiple);
                        audioIntent.putExtra("ratio",imgRatio);
                        startActivityForResult(audioIntent,56465);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56465);
                    }
                }else{
                    Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                    audioIntent.putExtra("mFor","card");
                    audioIntent.putExtra("isMulti",isMultiple);
                    audioIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(audioIntent,56465);
                }
            }
        });
        labelT3TagTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });
        // T3 and T4 store the tag title through setCardTagTitle, whose getter the Done button
        // checks for those two cards.
        txtT3TagTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cardType3.setCardTagTitle(s.toString());
                labelT3TagTitle.setText(s.toString());
                cardType3.setIsNew(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        labelT4TagTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToEdit();
            }
        });
        txtT4TagTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cardType4.setCardTagTitle(s.toString());
                labelT4TagTitle.setText(s.toString());
                cardType4.setIsNew(1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Adds a blank list item and redraws. Half a second later it scrolls the list's scroll
        // container to the bottom, so the new row comes into view.
        btnAddNewListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDefaultListItem();
                cardListAdapter.notifyDataSetChanged();
                panelT4CardList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        panelT4CardList.fullScroll(View.FOCUS_DOWN);
                    }
                }, 500);
            }
        });
        // Only scrolls the list container to the bottom after 100 ms. The bulk media buttons do
        // the actual picking.
        btnAddBulkListItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelT4CardList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        panelT4CardList.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100);
            }
        });
        // T4 bulk photo: multi-select at 4:4 into slot 6. Each file becomes a new list item once
        // blank items are cleared.
        btnT4AddBulkPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgReqFor=6;
                imgReqObject = cardType4;
                isMultiple=1;
                imgRatio="4:4";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                        photoIntent.putExtra("mFor","card");
                        photoIntent.putExtra("ratio",imgRatio);
                        photoIntent.putExtra("isMulti",isMultiple);
                        photoIntent.putExtra("title","Select card photo");
                        startActivityForResult(photoIntent,56462);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56462);
                    }
                }else{
                    Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                    photoIntent.putExtra("mFor","card");
                    photoIntent.putExtra("ratio",imgRatio);
                    photoIntent.putExtra("isMulti",isMultiple);
                    photoIntent.putExtra("title","Select card photo");
                    startActivityForResult(photoIntent,56462);
                }
            }
        });
        // T4 bulk video: multi-select at 4:4 into slot 6 of videoReqFor.
        btnT4AddBulkVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoReqFor=6;
                imgReqObject = cardType4;
                isMultiple=1;
                imgRatio="4:4";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                        videoIntent.putExtra("mFor","card");
                        videoIntent.putExtra("ratio",imgRatio);
                        videoIntent.putExtra("isMulti",isMultiple);
                        startActivityForResult(videoIntent,56463);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56463);
                    }
                }else{
                    Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                    videoIntent.putExtra("mFor","card");
                    videoIntent.putExtra("ratio",imgRatio);
                    videoIntent.putExtra("isMulti",isMultiple);
                    startActivityForResult(videoIntent,56463);
                }
            }
        });
        // T4 bulk audio: multi-select at 4:4 into slot 6 of audioReqFor.
        btnT4AddBulkAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioReqFor=6;
                imgReqObject = cardType4;
                isMultiple=1;
                imgRatio="4:4";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                        Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                        audioIntent.putExtra("mFor","card");
                        audioIntent.putExtra("isMulti",isMultiple);
                        audioIntent.putExtra("ratio",imgRatio);
                        startActivityForResult(audioIntent,56465);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                56465);
                    }
                }else{
                    Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                    audioIntent.putExtra("mFor","card");
                    audioIntent.putExtra("isMulti",isMultiple);
                    audioIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(audioIntent,56465);
                }
            }
        });
        // Acts like the system back button. No result is set on this path.
        btnPostCardBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Validates the template of the visible tab. When it passes, the button returns that
        // template's JSON through setResult and finishes.
        btnDonePostCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // JSONObject.put throws the checked JSONException. Any exception in the branches
                // is caught below and printed, and the screen stays open.
                try {
                    if(mediaCardType==1){
                        // Built first, so the same filtered media array serves both the emptiness
                        // check and the posted "medias" value.
                        JSONArray t1Medias = getCardT1Medias();
                        int t1Step0 = 0;
                        // Each check records 1 in its step flag on success. On failure it forces
                        // edit mode so the empty editor becomes visible. Null, empty and
                        // zero-length all fail the same test.
                        if(cardType1.getTagTitle()==null || (cardType1.getTagTitle().equals("") || cardType1.getTagTitle().length() == 0)){
                            if(!switchCardMode.isChecked()){
                                // setChecked fires the switch listener, so this one call reveals
                                // the editors on every card. The isChecked guard skips it once
                                // edit mode is already on.
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            t1Step0 = 1;
                        }
                        int t1Step1 = 0;
                        if(t1Medias.length()==0){
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            t1Step1 = 1;
                        }
                        int t1Step2 = 0;
                        if(cardType1.getCardTitle()==null || (cardType1.getCardTitle().equals("") || cardType1.getCardTitle().length() == 0)){
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            t1Step2 = 1;
                        }
                        int t1Step3 = 0;
                        // A null or empty description leaves t1Step3 at 0, the same outcome as the
                        // other text checks.
                        if(cardType1.getCardDesc()==null || (cardType1.getCardDesc().equals("") && cardType1.getCardDesc().length() == 0)){
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            t1Step3 = 1;
                        }
                         // Only the first failing step reports, in the order tag, media, title,
                         // description. For example, with the tag filled, no media and an empty
                         // title, only the photo toast shows. The title error appears on a later
                         // press, once media is chosen.
                         if(t1Step0==0){
                            txtT1TagTitle.setError("Enter banner name");
                        }else if(t1Step1==0){
                             Toast.makeText(mContext,"Please select card photo",Toast.LENGTH_SHORT).show();
                        }else if(t1Step2==0){
                            txtT1CardTitle.setError("Enter banner title");
                        }else if(t1Step3==0){
                            txtT1CardDesc.setError("Enter banner description");
                        }
                        // These run whatever the error chain did, so every field that passed gets
                        // the custom_edittext_6 background even when an earlier step failed. The
                        // media step has no field to restyle.
                        if(t1Step0!=0){
                            txtT1TagTitle.setBackgroundResource(R.drawable.custom_edittext_6);
                        }
                        if(t1Step2!=0){
                            txtT1CardTitle.setBackgroundResource(R.drawable.custom_edittext_6);
                        }
                        if(t1Step3!=0){
                            txtT1CardDesc.setBackgroundResource(R.drawable.custom_edittext_6);
                        }
                        // All four steps must pass before a result is built.
                        if(t1Step0!=0 && t1Step1!=0 && t1Step2!=0 && t1Step3!=0){
                            Intent mData = new Intent();
                            mData.putExtra("status","ok");
                            JSONObject postT1CardObj = new JSONObject();
                            // Posted type codes are one below mediaCardType: 0 here, 1 for T2, 2
                            // for the carousel card and 3 for the list card.
                            postT1CardObj.put("type",0);
                            postT1CardObj.put("tag_title",cardType1.getTagTitle());
                            postT1CardObj.put("title",cardType1.getCardTitle());
                            postT1CardObj.put("desc",cardType1.getCardDesc());
                            // "medias" holds the array serialized as a string, not a nested array.
                            // For example:
                            // "[{\"thumb_url\":\"...\",\"media_url\":\"...\",\"mtype\":0}]".
                            postT1CardObj.put("medias",String.valueOf(t1Medias));
                            // The whole card travels as one JSON string in the "data" extra,
                            // beside "status" set to "ok".
                            mData.putExtra("data", String.valueOf(postT1CardObj));
                            // Every template branch returns with the same result code, 56461.
                            setResult(56461,mData);
                            finish();
                        }
                    }else if(mediaCardType==2){
                        // Follows the same four-step pattern as T1, but step 1 checks the single
                        // photo URL instead of a media array.
                        int t2Step0 = 0;
                        if(cardType2.getTagTitle()==null || (cardType2.getTagTitle().equals("") || cardType2.getTagTitle().length() == 0)){
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            t2Step0 = 1;
                        }
                        int t2Step1 = 0;
                        // Only a null photo URL fails this step; any string, even an empty one,
                        // counts as chosen media.
                        if(cardType2.getPhotoURL()==null){
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            t2Step1 = 1;
                        }
                        int t2Step2 = 0;
                        if(cardType2.getCardTitle()==null || (cardType2.getCardTitle().equals("") || cardType2.getCardTitle().length() == 0)){
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            t2Step2 = 1;
                        }
                        int t2Step3 = 0;
                        if(cardType2.getCardDesc()==null || (cardType2.getCardDesc().equals("") || cardType2.getCardDesc().length() == 0)){
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            t2Step3 = 1;
                        }
                        // Error order is tag, photo, title, description, and only the first
                        // failure reports.
                        if(t2Step0==0){
                            txtT2TagTitle.setError("Enter article card name");
                        }else if(t2Step1==0){
                            Toast.makeText(mContext,"Please select card photo",Toast.LENGTH_SHORT).show();
                        }else if(t2Step2==0){
                            txtT2CardTitle.setError("Enter article title");
                        }else if(t2Step3==0){
                            txtT2CardDesc.setError("Enter article description");
                        }
                        if(t2Step0!=0){
                            txtT2TagTitle.setBackgroundResource(R.drawable.custom_edittext_6);
                        }
                        if(t2Step2!=0){
                            txtT2CardTitle.setBackgroundResource(R.drawable.custom_edittext_6);
                        }
                        if(t2Step3!=0){
                            txtT2CardDesc.setBackgroundResource(R.drawable.custom_edittext_6);
                        }
                        // When all four pass, type 1 is returned with the photo, media URL and
                        // mtype of the one chosen file.
                        if(t2Step0!=0 && t2Step1!=0 && t2Step2!=0 && t2Step3!=0){
                            Intent mData = new Intent();
                            mData.putExtra("status","ok");
                            JSONObject postT2CardObj = new JSONObject();
                            postT2CardObj.put("type",1);
                            postT2CardObj.put("tag_title",cardType2.getTagTitle());
                            // T2 title and description are HTML-escaped before posting, while T1
                            // text is sent as typed. For example, "Tom & Jerry <3" is sent as "Tom
                            // &amp; Jerry &lt;3".
                            postT2CardObj.put("title",TextUtilsCompat.htmlEncode(cardType2.getCardTitle()));
                            postT2CardObj.put("desc",TextUtilsCompat.htmlEncode(cardType2.getCardDesc()));
                            // media_url becomes "" when none was set. mtype is 0, 1 or 2 for
                            // photo, video or audio, as written by onActivityResult.
                            postT2CardObj.put("photo",cardType2.getPhotoURL());
                            postT2CardObj.put("media_url",cardType2.getMediaURL()!=null?cardType2.getMediaURL():"");
                            postT2CardObj.put("mtype",cardType2.getType());
                            mData.putExtra("data", String.valueOf(postT2CardObj));
                            setResult(56461,mData);
                            finish();
                        }
                    }else if(mediaCardType==3){
                        // A missing tag title is the only check made before the items. Unlike T1
                        // and T2, it reports with both a toast and a field error.
                        if(cardType3.getCardTagTitle()==null || (cardType3.getCardTagTitle().equals("") || cardType3.getCardTagTitle().length() == 0)){
                            Toast.makeText(mContext,"Please enter card name",Toast.LENGTH_SHORT).show();
                            txtT3TagTitle.setError("Enter card name");
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            // Switches the carousel adapter into its validation display and
                            // redraws it before the items are checked.
                            cardMessageCarouselAdapter.setIsPostValidation(1);
                            cardMessageCarouselAdapter.notifyDataSetChanged();
                            txtT3TagTitle.setBackgroundResource(R.drawable.custom_edittext_6);
                            // Cleared by the first failing item; a result is only set while it
                            // stays 1.
                            int t3Valid = 1;
                            JSONObject postT3CardObj = new JSONObject();
                            postT3CardObj.put("type",2);
                            postT3CardObj.put("tag_title",cardType3.getCardTagTitle());
                            JSONArray carouselList = new JSONArray();
                            for(CardCarousel cardCarousel:cardType3.getCardCarouselList()){
                                // Only items with isNew 1 are checked and posted. Items from
                                // addDefaultCarousel start at 0, so two untouched defaults give an
                                // empty list and the "at least one" toast below.
                                if(cardCarousel.getIsNew()!=1){
                                    continue;
                                }
                                JSONObject cardCarouselObj = new JSONObject();
                                // stop at the first invalid carousel item
                                if(cardCarousel.getPhotoURL()==null){
                                    Toast.makeText(mContext,"Please select carousel photo",Toast.LENGTH_SHORT).show();
                                    t3Valid=0;
                                    break;
                                }
                                // Checks run photo, then title, then desc; the toast calls the
                                // desc value a link URL. Items accepted earlier stay in
                                // carouselList, but nothing is returned once t3Valid is 0.
                                if(cardCarousel.getTitle()==null  || (cardCarousel.getTitle() != null && cardCarousel.getTitle().length() == 0)){
                                    Toast.makeText(mContext,"Please enter carousel title",Toast.LENGTH_SHORT).show();
                                    t3Valid=0;
                                    break;
                                }
                                if(cardCarousel.getDesc()==null || (cardCarousel.getDesc() != null && cardCarousel.getDesc().length() == 0)){
                                    Toast.makeText(mContext,"Please enter carousel link URL",Toast.LENGTH_SHORT).show();
                                    t3Valid=0;
                                    break;
                                }
                                cardCarouselObj.put("title",cardCarousel.getTitle());
                                cardCarouselObj.put("desc",cardCarousel.getDesc());
                                cardCarouselObj.put("photo",cardCarousel.getPhotoURL());
                                // media_url defaults to "" when the item has none; mtype is passed
                                // through as stored.
                                cardCarouselObj.put("media_url",cardCarousel.getMediaURL()!=null?cardCarousel.getMediaURL():"");
                                cardCarouselObj.put("mtype",cardCarousel.getType());
                                carouselList.put(cardCarouselObj);
                            }
                            // Stored before the outcome is known; the object is discarded unless
                            // the list is non-empty and valid.
                            postT3CardObj.put("list",String.valueOf(carouselList));
                            // An empty list with no failure means no item had isNew 1. An invalid
                            // item has already shown its own toast, so this branch stays quiet in
                            // that case.
                            if(carouselList.length()==0 && t3Valid!=0){
                                Toast.makeText(mContext,"At least one carousel item is needed to post it!",Toast.LENGTH_SHORT).show();
                            }else if(t3Valid!=0){
                                Intent mData = new Intent();
                                mData.putExtra("status", "ok");
                                mData.putExtra("data", String.valueOf(postT3CardObj));
                                setResult(56461,mData);
                                finish();
                            }
                        }
                    }else if(mediaCardType==4){
                        // A missing T4 tag title gives a field error and edit mode, but no toast.
                        if(cardType4.getCardTagTitle()==null || (cardType4.getCardTagTitle().equals("") || cardType4.getCardTagTitle().length() == 0)){
                            txtT4TagTitle.setError("Enter card name");
                            if(!switchCardMode.isChecked()){
                                switchCardMode.setChecked(true);
                            }
                        }else{
                            // The list adapter is switched into its validation display before the
                            // items are checked, as for the carousel.
                            cardListAdapter.setIsPostValidation(1);
                            cardListAdapter.notifyDataSetChanged();
                            txtT4TagTitle.setBackgroundResource(R.drawable.custom_edittext_6);
                            int t4Valid = 1;
                            // Posted as type 3, with the item array serialized as a string under
                            // "list", like the carousel card.
                            JSONObject postT4CardObj = new JSONObject();
                            postT4CardObj.put("type",3);
                            postT4CardObj.put("tag_title",cardType4.getCardTagTitle());
                            JSONArray listItems = new JSONArray();
                            // Uses the same isNew 1 filter as the carousel loop, so untouched
                            // default rows are ignored.
                            for(CardListItem listItem:cardType4.getCardListItemList()){
                                if(listItem.getIsNew()!=1){
                                    continue;
                                }
                                JSONObject listItemObj = new JSONObject();
                                // stop at the first invalid list item
                                if(listItem.getTitle()==null || (listItem.getTitle() != null && listItem.getTitle().length() == 0)){
                                    Toast.makeText(mContext,"Please enter item title",Toast.LENGTH_SHORT).show();
                                    t4Valid=0;
                                    break;
                                }
                                if(listItem.getDesc()==null || (listItem.getDesc() != null && listItem.getDesc().length() == 0)){
                                    Toast.makeText(mContext,"Please enter item description",Toast.LENGTH_SHORT).show();
                                    t4Valid=0;
                                    break;
                                }
                                listItemObj.put("title",listItem.getTitle());
                                listItemObj.put("desc",listItem.getDesc());
                                // Unlike a carousel item, a list item needs only a title and a
                                // description. Photo, info and media_url are posted as "" when
                                // absent.
                                listItemObj.put("photo",listItem.getPhotoURL()!=null?listItem.getPhotoURL():"");
                                listItemObj.put("info",listItem.getInfo()!=null?listItem.getInfo() :"");
                                listItemObj.put("media_url",listItem.getMediaURL()!=null?listItem.getMediaURL():"");
                                listItemObj.put("mtype",listItem.getType());
                                listItems.put(listItemObj);
                            }
                            postT4CardObj.put("list",String.valueOf(listItems));
                            // When the list is non-empty, the JSON is logged even if an item
                            // failed. The result is set only when t4Valid is 1.
                            if(listItems.length()==0 && t4Valid!=0){
                                Toast.makeText(mContext,"At least one list item is needed to post it!",Toast.LENGTH_SHORT).show();
                            }else{
                                Log.d("@CardDebug",String.valueOf(postT4CardObj));
                                if(t4Valid!=0){
                                    Intent mData = new Intent();
                                    mData.putExtra("status", "ok");
                                    mData.putExtra("data", String.valueOf(postT4CardObj));
                                    setResult(56461,mData);
                                    finish();
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Collects the T1 slider items as objects with thumb_url, media_url and mtype. On a JSON error
     * it prints the stack trace and returns whatever was collected so far. So the caller always
     * gets an array, possibly empty.
     */
    private JSONArray getCardT1Medias(){
        JSONArray cardMedia = new JSONArray();
        try{
            for(CardSliderItem mediaItem:cardType1.getCardSliderItemList()){
                // An item is included only if its media URL is non-null and non-empty. For
                // example, a slider holding the placeholder with no media URL plus one picked
                // photo yields a one-element array.
                if(mediaItem.getMediaUrl()!=null && mediaItem.getMediaUrl().length()>0){
                    JSONObject mediaObject = new JSONObject();
                    mediaObject.put("thumb_url",mediaItem.getPhotoPath()!=null?mediaItem.getPhotoPath():"");
                    mediaObject.put("media_url",mediaItem.getMediaUrl()!=null?mediaItem.getMediaUrl():"");
                    // mtype is 0, 1 or 2 for photo, video or audio, as set by the pick handlers in
                    // onActivityResult.
                    mediaObject.put("mtype",mediaItem.getType());
                    cardMedia.put(mediaObject);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return cardMedia;
    }
    /**
     * Queues a vertical scroll of the card scroll view to the field's getBottom value. Because it
     * goes through post, it runs on a later pass of the UI thread's queue rather than at once.
     */
    private void focusOnView(final EditText txtBox){
        scrollViewMediaCard.post(new Runnable() {
            @Override
            public void run() {
                scrollViewMediaCard.scrollTo(0, txtBox.getBottom());
            }
        });
    }
    /**
     * For types 1 to 8 one card panel is left visible; any other value leaves visibility
     * unchanged. Only type 3 shows the carousel add panel and only type 4 shows the list add
     * panel, each only while edit mode is on.
     */
    private void showTemplate() {
        switch (mediaCardType) {
            case 1:
                panelT1Card.setVisibility(View.VISIBLE);
                panelT2Card.setVisibility(View.GONE);
                panelT3Card.setVisibility(View.GONE);
                panelT4Card.setVisibility(View.GONE);
                panelT5Card.setVisibility(View.GONE);
                panelT6Card.setVisibility(View.GONE);
                panelAddNewCarousel.setVisibility(View.GONE);
                panelAddNewListItem.setVisibility(View.GONE);
                break;
            case 2:
                panelT1Card.setVisibility(View.GONE);
                panelT2Card.setVisibility(View.VISIBLE);
                panelT3Card.setVisibility(View.GONE);
                panelT4Card.setVisibility(View.GONE);
                panelT5Card.setVisibility(View.GONE);
                panelT6Card.setVisibility(View.GONE);
                panelAddNewCarousel.setVisibility(View.GONE);
                panelAddNewListItem.setVisibility(View.GONE);
                break;
            case 3:
                panelT1Card.setVisibility(View.GONE);
                panelT2Card.setVisibility(View.GONE);
                panelT3Card.setVisibility(View.VISIBLE);
                panelT4Card.setVisibility(View.GONE);
                panelT5Card.setVisibility(View.GONE);
                panelT6Card.setVisibility(View.GONE);
                // In read mode the panel is left as it is; the switch's unchecked branch has
                // already hidden it.
                if(switchCardMode.isChecked()){
                    panelAddNewCarousel.setVisibility(View.VISIBLE);
                }
                panelAddNewListItem.setVisibility(View.GONE);
                break;
            case 4:
                panelT1Card.setVisibility(View.GONE);
                panelT2Card.setVisibility(View.GONE);
                panelT3Card.setVisibility(View.GONE);
                panelT4Card.setVisibility(View.VISIBLE);
                panelT5Card.setVisibility(View.GONE);
                panelT6Card.setVisibility(View.GONE);
                if(switchCardMode.isChecked()){
                    panelAddNewListItem.setVisibility(View.VISIBLE);
                }
                panelAddNewCarousel.setVisibility(View.GONE);
                break;
            case 5:
                panelT1Card.setVisibility(View.GONE);
                panelT2Card.setVisibility(View.GONE);
                panelT3Card.setVisibility(View.GONE);
                panelT4Card.setVisibility(View.GONE);
                panelT5Card.setVisibility(View.VISIBLE);
                panelT6Card.setVisibility(View.GONE);
                break;
            case 6:
                panelT1Card.setVisibility(View.GONE);
                panelT2Card.setVisibility(View.GONE);
                panelT3Card.setVisibility(View.GONE);
                panelT4Card.setVisibility(View.GONE);
                panelT5Card.setVisibility(View.VISIBLE);
                panelT6Card.setVisibility(View.GONE);
            case 7:
                panelT1Card.setVisibility(View.GONE);
                panelT2Card.setVisibility(View.GONE);
                panelT3Card.setVisibility(View.GONE);
                panelT4Card.setVisibility(View.GONE);
                panelT5Card.setVisibility(View.VISIBLE);
                panelT6Card.setVisibility(View.GONE);
            case 8:
                panelT1Card.setVisibility(View.GONE);
                panelT2Card.setVisibility(View.GONE);
                panelT3Card.setVisibility(View.GONE);
                panelT4Card.setVisibility(View.GONE);
                panelT5Card.setVisibility(View.VISIBLE);
                panelT6Card.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
    /**
     * Placeholder slide with id 1 and no media URL set, so the pager has a page before anything is
     * picked. getCardT1Medias skips an item without a media URL. The first pick removes this slide
     * if it is still the only item and cardType1 isNew is 0.
     */
    private void addDefaultImageSlide(){
        CardSliderItem mImgItem = new CardSliderItem();
        mImgItem.setId(1);
        cardType1.getCardSliderItemList().add(mImgItem);
    }
    /**
     * Blank carousel item with isNew 0: it is displayed but the Done button skips it until it is
     * marked 1. Its id comes from Helper.getRandNum over 1 to 99999, a different range from the
     * 99999 to 999999 used for picked items.
     */
    private void addDefaultCarousel(){
        CardCarousel carouselItem = new CardCarousel();
        carouselItem.setId(Helper.getRandNum(1,99999));
        carouselItem.setIsNew(0);
        cardType3.getCardCarouselList().add(carouselItem);
    }
    /**
     * Blank list item with isNew 0, handled like addDefaultCarousel. The Done button skips it, and
     * a bulk pick removes it while its title, description and info are empty and it has no photo.
     */
    private void addDefaultListItem(){
        CardListItem listItem = new CardListItem();
        listItem.setId(Helper.getRandNum(1,99999));
        listItem.setIsNew(0);
        cardType4.getCardListItemList().add(listItem);
    }
    /**
     * Counts carousel items still at isNew 0, the state addDefaultCarousel gives them; items
     * filled by a pick are set to 1.
     */
    private int getDefaultCarouselCount(){
        int count = 0;
        for(CardCarousel cardCarouselItem:cardType3.getCardCarouselList()){
            if(cardCarouselItem.getIsNew()==0){
                count++;
            }
        }
        return count;
    }
    /**
     * Handles one carousel item's photo button. It remembers the item in imgCarousel, marks slot 3
     * and opens a single-select 16:9 gallery, through the permission request if needed. The slot-3
     * branch of onActivityResult then fills that exact object.
     */
    public void addCarouselPhoto(CardCarousel carousel) {
        imgReqFor=3;
        imgCarousel = carousel;
        isMultiple=0;
        imgRatio="16:9";
        imgReqObject = cardType3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                photoIntent.putExtra("mFor","card");
                photoIntent.putExtra("ratio",imgRatio);
                photoIntent.putExtra("isMulti",isMultiple);
                photoIntent.putExtra("title","Select card photo");
                startActivityForResult(photoIntent,56462);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        56462);
            }
        }else{
            Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
            photoIntent.putExtra("mFor","card");
            photoIntent.putExtra("ratio",imgRatio);
            photoIntent.putExtra("isMulti",isMultiple);
            photoIntent.putExtra("title","Select card photo");
            startActivityForResult(photoIntent,56462);
        }
    }
    /**
     * Video counterpart of addCarouselPhoto. In onActivityResult the video's thumbnail path
     * becomes the item's photo URL and the video path its media URL.
     */
    public void addCarouselVideo(CardCarousel carousel) {
        videoReqFor=3;
        imgCarousel = carousel;
        isMultiple=0;
        imgRatio="16:9";
        imgReqObject = cardType3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                videoIntent.putExtra("mFor","card");
                videoIntent.putExtra("ratio",imgRatio);
                videoIntent.putExtra("isMulti",isMultiple);
                startActivityForResult(videoIntent,56463);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        56463);
            }
        }else{
            Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
            videoIntent.putExtra("mFor","card");
            videoIntent.putExtra("ratio",imgRatio);
            videoIntent.putExtra("isMulti",isMultiple);
            startActivityForResult(videoIntent,56463);
        }
    }
    /**
     * Audio counterpart of addCarouselPhoto. The audio thumbnail path becomes the item's photo
     * URL, so the item passes the carousel photo check only through that path.
     */
    public void addCarouselAudio(CardCarousel carousel) {
        audioReqFor=3;
        imgCarousel = carousel;
        isMultiple=0;
        imgRatio="16:9";
        imgReqObject = cardType3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                audioIntent.putExtra("mFor","card");
                audioIntent.putExtra("isMulti",isMultiple);
                audioIntent.putExtra("ratio",imgRatio);
                startActivityForResult(audioIntent,56465);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        56465);
            }
        }else{
            Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
            audioIntent.putExtra("mFor","card");
            audioIntent.putExtra("isMulti",isMultiple);
            audioIntent.putExtra("ratio",imgRatio);
            startActivityForResult(audioIntent,56465);
        }
    }
    /**
     * Single-select 4:4 photo for one list item. imgCardListItem keeps the target for the slot-5
     * result branch.
     */
    public void addListItemPhoto(CardListItem listItem) {
        imgReqFor=5;
        imgReqObject = cardType4;
        imgCardListItem = listItem;
        isMultiple=0;
        imgRatio="4:4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                photoIntent.putExtra("mFor","card");
                photoIntent.putExtra("ratio",imgRatio);
                photoIntent.putExtra("isMulti",isMultiple);
                photoIntent.putExtra("title","Select card photo");
                startActivityForResult(photoIntent,56462);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        56462);
            }
        }else{
            Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
            photoIntent.putExtra("mFor","card");
            photoIntent.putExtra("ratio",imgRatio);
            photoIntent.putExtra("isMulti",isMultiple);
            photoIntent.putExtra("title","Select card photo");
            startActivityForResult(photoIntent,56462);
        }
    }
    /**
     * Video counterpart of addListItemPhoto, using slot 5 of videoReqFor and the same 4:4
     * single-select gallery.
     */
    public void addListItemVideo(CardListItem listItem) {
        videoReqFor=5;
        imgReqObject = cardType4;
        imgCardListItem = listItem;
        isMultiple=0;
        imgRatio="4:4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                videoIntent.putExtra("mFor","card");
                videoIntent.putExtra("ratio",imgRatio);
                videoIntent.putExtra("isMulti",isMultiple);
                startActivityForResult(videoIntent,56463);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        56463);
            }
        }else {
            Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
            videoIntent.putExtra("mFor","card");
            videoIntent.putExtra("ratio",imgRatio);
            videoIntent.putExtra("isMulti",isMultiple);
            startActivityForResult(videoIntent,56463);
        }
    }
    /**
     * Audio counterpart of addListItemPhoto, using slot 5 of audioReqFor.
     */
    public void addListItemAudio(CardListItem listItem) {
        audioReqFor=5;
        imgReqObject = cardType4;
        imgCardListItem = listItem;
        isMultiple=0;
        imgRatio="4:4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                audioIntent.putExtra("mFor","card");
                audioIntent.putExtra("isMulti",isMultiple);
                audioIntent.putExtra("ratio",imgRatio);
                startActivityForResult(audioIntent,56465);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        56465);
            }
        }else{
            Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
            audioIntent.putExtra("mFor","card");
            audioIntent.putExtra("isMulti",isMultiple);
            audioIntent.putExtra("ratio",imgRatio);
            startActivityForResult(audioIntent,56465);
        }
    }
    /**
     * Removes one carousel item but never the last: with one item left nothing happens. remove
     * matches by equals, so the argument must equal an entry in the list.
     */
    public void deleteCardCarousel(CardCarousel carousel){
        if(cardType3.getCardCarouselList().size()>1){
            cardType3.getCardCarouselList().remove(carousel);
            cardMessageCarouselAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the storage request made by a media button. The request code says which gallery to
     * reopen, and the ratio and multi-select values come from the fields set before the request.
     * If either permission is refused, nothing opens and no message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try{
            if(grantResults.length>0){
                // Both read and write must be granted: exactly two results, both
                // PERMISSION_GRANTED.
                if (requestCode == 56462 && grantResults.length==2 && grantResults[0] == PERMISSION_GRANTED && grantResults[1] == PERMISSION_GRANTED) {
                    Intent photoIntent = new Intent(mContext, PhotoGalleryActivity.class);
                    photoIntent.putExtra("mFor","card");
                    photoIntent.putExtra("ratio",imgRatio);
                    photoIntent.putExtra("isMulti",isMultiple);
                    photoIntent.putExtra("title","Select card photo");
                    startActivityForResult(photoIntent,56462);
                }else if (requestCode == 56463 && grantResults.length==2 && grantResults[0] == PERMISSION_GRANTED && grantResults[1] == PERMISSION_GRANTED) {
                    Intent videoIntent = new Intent(mContext, VideoGalleryActivity.class);
                    videoIntent.putExtra("mFor","card");
                    videoIntent.putExtra("isMulti",isMultiple);
                    videoIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(videoIntent,56463);
                }else if (requestCode == 56465 && grantResults.length==2 && grantResults[0] == PERMISSION_GRANTED && grantResults[1] == PERMISSION_GRANTED) {
                    Intent audioIntent = new Intent(mContext, AudioGalleryActivity.class);
                    audioIntent.putExtra("mFor","card");
                    audioIntent.putExtra("isMulti",isMultiple);
                    audioIntent.putExtra("ratio",imgRatio);
                    startActivityForResult(audioIntent,56465);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies a gallery result to the card recorded by the last media request. Each branch parses
     * "data" as a JSON array of picked files and chooses its target by imgReqObject's type and the
     * slot code. resultCode is logged but never tested; only "status" "ok" lets a result through.
     * Any parse or lookup error is printed, and the rest of that result is skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("@CardDebug","GOT ACTIVITY RESULT RESPONSE FROM:"+String.valueOf(requestCode)+"@"+String.valueOf(resultCode)+"="+String.valueOf(RESULT_OK));
        // A null data intent is ignored. The video branch does the same, and the audio branch's
        // own test does too.
        if (requestCode == 56462 && data != null) {
            try {
                // If the status extra is missing, getStringExtra returns null and equals throws;
                // the catch below then drops the result.
                if(data.getStringExtra("status").equals("ok")){
                    // Photo entries carry "file_path", which is treated as a local file and stored
                    // as the photo, and "media_url", which is stored as the media link.
                    JSONArray photoObj = new JSONArray(data.getStringExtra("data"));
                    Log.d("@CardDebug",imgReqFor+"$$"+photoObj);
                    if (imgReqObject != null) {
                        if(imgReqObject  instanceof  CardType1 && imgReqFor==1){
                            // If the slider still holds a single item and cardType1 isNew is 0,
                            // that item is taken as the placeholder and removed, so the picks
                            // replace it. For example, on a fresh screen, picking three photos
                            // takes the list from 1 to 0 to 3. Once isNew is 1, from an earlier
                            // pick or from typing in any T1 field, the lone item stays and the
                            // picks are appended after it.
                            if(cardType1.getCardSliderItemList().size()==1 && cardType1.getIsNew()==0){
                                cardType1.getCardSliderItemList().remove(0);
                            }
                            for (int p = 0; p < photoObj.length(); p++) {
                                JSONObject mPhoto = photoObj.getJSONObject(p);
                                String photoURL = mPhoto.getString("file_path");
                                String photoMediaURL = mPhoto.getString("media_url");
                                CardSliderItem mItem = new CardSliderItem();
                                // Picked slides get ids from 99999 to 999999, apart from the
                                // placeholder's fixed id 1.
                                mItem.setId(Helper.getRandNum(99999,999999));
                                mItem.setPhotoPath(photoURL);
                                mItem.setMediaUrl(photoMediaURL);
                                mItem.setType(0);
                                cardType1.getCardSliderItemList().add(mItem);
                            }
                            // A fresh adapter over the updated list is set instead of notifying
                            // the old one, so the pager rebuilds every page.
                            cardSliderViewPager = new CardSliderViewPager(mContext,cardType1.getCardSliderItemList(),false);
                            viewPagerCardT1.setAdapter(cardSliderViewPager);
                            // The dot row appears once there are two or more slides.
                            updateSliderDots(cardType1.getCardSliderItemList().size());
                            ((CardType1) imgReqObject).setIsNew(1);
                            // The list size is one past the last index. ViewPager clamps it to the
                            // last page, so the pager lands on the newest pick.
                            viewPagerCardT1.setCurrentItem(cardType1.getCardSliderItemList().size());
                        }else if(imgReqObject instanceof CardType2 && imgReqFor==2){
                            JSONObject mPhoto = photoObj.getJSONObject(0);
                            String photoURL = mPhoto.getString("file_path");
                            String photoMediaURL = mPhoto.getString("media_url");
                            imgReqView.setImageURI(Uri.fromFile(new File(photoURL)));
                            // A photo hides the play overlay, while the video and audio branches
                            // show it.
                            imgT2VideoPlay.setVisibility(View.GONE);
                            ((CardType2) imgReqObject).setPhotoURL(photoURL);
                            ((CardType2) imgReqObject).setMediaURL(photoMediaURL);
                            ((CardType2) imgReqObject).setType(0);
                            ((CardType2) imgReqObject).setIsNew(1);
                        }else if(imgReqObject instanceof CardType3 && imgReqFor==3){
                            // The carousel item chosen through addCarouselPhoto receives the
                            // photo, and its bitmap is decoded so the adapter can show it.
                            JSONObject mPhoto = photoObj.getJSONObject(0);
                            String photoURL = mPhoto.getString("file_path");
                            String photoMediaURL = mPhoto.getString("media_url");
                            imgCarousel.setPhotoURL(photoURL);
                            imgCarousel.setMediaURL(photoMediaURL);
                            // decodeFile returns null when the file cannot be decoded. The item
                            // then has no bitmap, but its paths are still set.
                            Bitmap mImg = BitmapFactory.decodeFile(photoURL);
                            imgCarousel.setPhoto(mImg);
                            imgCarousel.setType(0);
                            // isNew 1 makes the item count when Done builds the carousel list.
                            imgCarousel.setIsNew(1);
                            cardMessageCarouselAdapter.notifyDataSetChanged();
                        }else if(imgReqObject instanceof CardType3 && imgReqFor==4){
                            // A bulk add first drops untouched items: empty title, empty
                            // description and no photo. getTitle and getDesc must be non-null for
                            // this test. For example, [blank, blank, item A] plus two picked
                            // photos ends as [A, photo 1, photo 2].
                            Iterator<CardCarousel> iterator = cardType3.getCardCarouselList().iterator();
                            while (iterator.hasNext())
                            {
                                CardCarousel mCarousel = iterator.next();
                                if (mCarousel.getTitle().equals("") && mCarousel.getDesc().equals("") && mCarousel.getPhotoURL()==null) {
                                    iterator.remove();
                                }
                            }
                            for (int p = 0; p < photoObj.length(); p++) {
                                JSONObject mPhoto = photoObj.getJSONObject(p);
                                String photoURL = mPhoto.getString("file_path");
                                String photoMURL = mPhoto.getString("media_url");
                                CardCarousel mCarousel = new CardCarousel();
                                mCarousel.setId(Helper.getRandNum(99999,999999));
                                mCarousel.setPhotoURL(photoURL);
                                mCarousel.setMediaURL(photoMURL);
                                mCarousel.setType(0);
                                mCarousel.setIsNew(1);
                                cardType3.getCardCarouselList().add(mCarousel);
                            }
                            cardMessageCarouselAdapter.notifyDataSetChanged();
                            // Scrolls the strip toward its end so the new items come into view.
                            listCardT3Carousel.smoothScrollToPosition(cardType3.getCardCarouselList().size());
                        }else if(imgReqObject instanceof CardType4 && imgReqFor==5){
                            // Fills the list item chosen through addListItemPhoto; only the first
                            // array entry is used.
                            JSONObject mPhoto = photoObj.getJSONObject(0);
                            String photoURL = mPhoto.getString("file_path");
                            String photoMediaURL = mPhoto.getString("media_url");
                            imgCardListItem.setPhotoURL(photoURL);
                            imgCardListItem.setMediaURL(photoMediaURL);
                            imgCardListItem.setType(0);
                            Bitmap mImg = BitmapFactory.decodeFile(photoURL);
                            imgCardListItem.setPhoto(mImg);
                            imgCardListItem.setIsNew(1);
                            cardListAdapter.notifyDataSetChanged();
                        }else if(imgReqObject instanceof CardType4 && imgReqFor==6){
                            // The same clean-up as the carousel bulk add, except that info must
                            // also be empty for an item to be dropped.
                            Iterator<CardListItem> iterator = cardType4.getCardListItemList().iterator();
                            while (iterator.hasNext()) {
                                CardListItem listItem = iterator.next();
                                if (listItem.getTitle().equals("") && listItem.getDesc().equals("") && listItem.getInfo().equals("") && listItem.getPhotoURL()==null) {
                                    iterator.remove();
                                }
                            }
                            for (int p = 0; p < photoObj.length(); p++) {
                                JSONObject mPhoto = photoObj.getJSONObject(p);
                                String photoURL = mPhoto.getString("file_path");
                                String photoMediaURL = mPhoto.getString("media_url");
                                CardListItem mItem = new CardListItem();
                                // Bulk list items take ids from 9999 to 999999.
                                mItem.setId(Helper.getRandNum(9999,999999));
                                mItem.setPhotoURL(photoURL);
                                mItem.setMediaURL(photoMediaURL);
                                mItem.setType(0);
                                mItem.setIsNew(1);
                                cardType4.getCardListItemList().add(mItem);
                            }
                            cardListAdapter.notifyDataSetChanged();
                            // The scroll runs 500 ms after the notify call, by which time the
                            // redrawn rows are normally laid out and the new bottom can be
                            // reached.
                            panelT4CardList.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    panelT4CardList.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 500);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(requestCode == 56463 && data != null){
            // Video results mirror the photo branch. Entries use "thumb_path" for the preview
            // image and "file_path" for the video itself, and items get mtype 1.
            try{
                if(data.getStringExtra("status").equals("ok")){
                    JSONArray videoObj = new JSONArray(data.getStringExtra("data"));
                    Log.d("@CardDebug",videoReqFor+"$$"+videoObj);
                    // instanceof is false for null, so imgReqObject needs no separate null check
                    // here.
                    if(imgReqObject instanceof CardType1 && videoReqFor ==1) {
                        if (cardType1.getCardSliderItemList().size()==1 && cardType1.getIsNew()==0) {
                            cardType1.getCardSliderItemList().remove(0);
                        }
                        for (int p = 0; p < videoObj.length(); p++) {
                            JSONObject mVideo = videoObj.getJSONObject(p);
                            String videoThumbURL = mVideo.getString("thumb_path");
                            String videoMediaURL = mVideo.getString("file_path");
                            CardSliderItem mItem = new CardSliderItem();
                            mItem.setId(Helper.getRandNum(99999,999999));
                            mItem.setPhotoPath(videoThumbURL);
                            mItem.setMediaUrl(videoMediaURL);
                            mItem.setType(1);
                            cardType1.getCardSliderItemList().add(mItem);
                        }
                        cardSliderViewPager = new CardSliderViewPager(mContext, cardType1.getCardSliderItemList(), false);
                        viewPagerCardT1.setAdapter(cardSliderViewPager);
                        updateSliderDots(cardType1.getCardSliderItemList().size());
                        viewPagerCardT1.setCurrentItem(cardType1.getCardSliderItemList().size());
                        ((CardType1) imgReqObject).setIsNew(1);
                    }
                    else if(imgReqObject instanceof CardType2 && videoReqFor ==2) {
                        JSONObject mVideo = videoObj.getJSONObject(0);
                        String videoThumbURL = mVideo.getString("thumb_path");
                        String videoMediaURL = mVideo.getString("file_path");
                        imgReqView.setImageURI(Uri.fromFile(new File(videoThumbURL)));
                        // The play overlay marks the T2 preview as video.
                        imgT2VideoPlay.setVisibility(View.VISIBLE);
                        ((CardType2) imgReqObject).setPhotoURL(videoThumbURL);
                        ((CardType2) imgReqObject).setMediaURL(videoMediaURL);
                        ((CardType2) imgReqObject).setType(1);
                        ((CardType2) imgReqObject).setIsNew(1);
                    }else if(imgReqObject instanceof CardType3 && videoReqFor ==3) {
                        // The single carousel item receives the video, and its thumbnail is
                        // decoded as the preview bitmap.
                        JSONObject mVideo = videoObj.getJSONObject(0);
                        String videoThumbURL = mVideo.getString("thumb_path");
                        String videoMediaURL = mVideo.getString("file_path");
                        imgCarousel.setPhotoURL(videoThumbURL);
                        Bitmap mImg = BitmapFactory.decodeFile(videoThumbURL);
                        imgCarousel.setPhoto(mImg);
                        imgCarousel.setMediaURL(videoMediaURL);
                        imgCarousel.setType(1);
                        imgCarousel.setIsNew(1);
                        cardMessageCarouselAdapter.notifyDataSetChanged();
                    }else if(imgReqObject instanceof CardType3 && videoReqFor ==4){
                        // The same blank-item clean-up as the photo bulk branch, then one video
                        // item per entry with isNew 1.
                        Iterator<CardCarousel> iterator = cardType3.getCardCarouselList().iterator();
                        while (iterator.hasNext())
                        {
                            CardCarousel mCarousel = iterator.next();
                            if (mCarousel.getTitle().equals("") && mCarousel.getDesc().equals("") && mCarousel.getPhotoURL()==null) {
                                iterator.remove();
                            }
                        }
                        for (int p = 0; p < videoObj.length(); p++) {
                            JSONObject mVideo = videoObj.getJSONObject(p);
                            String videoThumbURL = mVideo.getString("thumb_path");
                            String videoMediaURL = mVideo.getString("file_path");
                            CardCarousel mCarousel = new CardCarousel();
                            mCarousel.setId(Helper.getRandNum(99999,999999));
                            mCarousel.setPhotoURL(videoThumbURL);
                            mCarousel.setMediaURL(videoMediaURL);
                            mCarousel.setType(1);
                            mCarousel.setIsNew(1);
                            cardType3.getCardCarouselList().add(mCarousel);
                        }
                        cardMessageCarouselAdapter.notifyDataSetChanged();
                        listCardT3Carousel.smoothScrollToPosition(cardType3.getCardCarouselList().size());
                    }else if(imgReqObject instanceof CardType4 && videoReqFor ==5) {
                        // Fills the list item chosen through addListItemVideo. The thumbnail
                        // becomes its photo URL and preview bitmap, and the video path its media
                        // URL.
                        JSONObject mVideo = videoObj.getJSONObject(0);
                        String videoThumbURL = mVideo.getString("thumb_path");
                        String videoMediaURL = mVideo.getString("file_path");
                        imgCardListItem.setPhotoURL(videoThumbURL);
                        imgCardListItem.setMediaURL(videoMediaURL);
                        imgCardListItem.setType(1);
                        Bitmap mImg = BitmapFactory.decodeFile(videoThumbURL);
                        imgCardListItem.setPhoto(mImg);
                        imgCardListItem.setIsNew(1);
                        cardListAdapter.notifyDataSetChanged();
                    }else if(imgReqObject instanceof CardType4 && videoReqFor ==6){
                        Iterator<CardListItem> iterator = cardType4.getCardListItemList().iterator();
                        while (iterator.hasNext()) {
                            CardListItem listItem = iterator.next();
                            if (listItem.getTitle().equals("") && listItem.getDesc().equals("") && listItem.getInfo().equals("") && listItem.getPhotoURL()==null) {
                                iterator.remove();
                            }
                        }
                        for (int p = 0; p < videoObj.length(); p++) {
                            JSONObject mVideo = videoObj.getJSONObject(p);
                            String videoThumbURL = mVideo.getString("thumb_path");
                            String videoMediaURL = mVideo.getString("file_path");
                            CardListItem mItem = new CardListItem();
                            mItem.setId(Helper.getRandNum(9999,999999));
                            mItem.setPhotoURL(videoThumbURL);
                            mItem.setMediaURL(videoMediaURL);
                            mItem.setType(1);
                            mItem.setIsNew(1);
                            cardType4.getCardListItemList().add(mItem);
                        }
                        cardListAdapter.notifyDataSetChanged();
                        panelT4CardList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                panelT4CardList.fullScroll(View.FOCUS_DOWN);
                            }
                        }, 500);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{

            // Reached for any request code other than the photo and video codes, and for those
            // codes when data is null. The inner test keeps only the audio code with non-null
            // data.
            try{
                if(requestCode ==56465 && data != null){
                    if(data.getStringExtra("status").equals("ok")) {
                        JSONArray audioObj = new JSONArray(data.getStringExtra("data"));
                        Log.d("@CardDebug", audioReqFor + "$$$" + audioObj);
                        // Audio entries use the same keys as video, and the items they create get
                        // mtype 2.
                        if (imgReqObject instanceof CardType1 && audioReqFor == 1) {
                            if (cardType1.getCardSliderItemList().size()==1 && cardType1.getIsNew()==0) {
                                cardType1.getCardSliderItemList().remove(0);
                            }
                            for (int p = 0; p < audioObj.length(); p++) {
                                JSONObject mAudio = audioObj.getJSONObject(p);
                                String audioThumbURL = mAudio.getString("thumb_path");
                                String audioMediaURL = mAudio.getString("file_path");
                                CardSliderItem mItem = new CardSliderItem();
                                mItem.setId(Helper.getRandNum(99999, 999999));
                                mItem.setPhotoPath(audioThumbURL);
                                mItem.setMediaUrl(audioMediaURL);
                                mItem.setType(2);
                                cardType1.getCardSliderItemList().add(mItem);
                            }
                            cardSliderViewPager = new CardSliderViewPager(mContext, cardType1.getCardSliderItemList(), false);
                            viewPagerCardT1.setAdapter(cardSliderViewPager);
                            updateSliderDots(cardType1.getCardSliderItemList().size());
                            viewPagerCardT1.setCurrentItem(cardType1.getCardSliderItemList().size());
                            ((CardType1) imgReqObject).setIsNew(1);
                        }
                        else if(imgReqObject instanceof CardType2 && audioReqFor ==2) {
                            Log.d("@CardDebug","Why not ?");
                            JSONObject mAudio = audioObj.getJSONObject(0);
                            String audioThumbURL = mAudio.getString("thumb_path");
                            String audioMediaURL = mAudio.getString("file_path");
                            // An audio file may come back with an empty thumbnail path. The image
                            // is then cleared and the default_audio background shows instead.
                            if(audioThumbURL!=null && audioThumbURL.length()>0){
                                imgReqView.setImageURI(Uri.fromFile(new File(audioThumbURL)));
                            }else{
                                imgReqView.setImageBitmap(null);
                                imgReqView.setBackgroundResource(R.drawable.default_audio);
                            }
                            // The overlay is shown for audio just as for video.
                            imgT2VideoPlay.setVisibility(View.VISIBLE);
                            ((CardType2) imgReqObject).setPhotoURL(audioThumbURL);
                            ((CardType2) imgReqObject).setMediaURL(audioMediaURL);
                            ((CardType2) imgReqObject).setType(2);
                            ((CardType2) imgReqObject).setIsNew(1);
                            Log.d("@CardDebug","Updated!!!");
                        }else if(imgReqObject instanceof CardType3 && audioReqFor ==3) {
                            // The carousel item chosen through addCarouselAudio gets the thumbnail
                            // as its photo URL and decoded bitmap, and the audio path as its media
                            // URL.
                            JSONObject mAudio = audioObj.getJSONObject(0);
                            String audioThumbURL = mAudio.getString("thumb_path");
                            String audioMediaURL = mAudio.getString("file_path");
                            imgCarousel.setPhotoURL(audioThumbURL);
                            Bitmap mImg = BitmapFactory.decodeFile(audioThumbURL);
                            imgCarousel.setPhoto(mImg);
                            imgCarousel.setMediaURL(audioMediaURL);
                            imgCarousel.setType(2);
                            imgCarousel.setIsNew(1);
                            cardMessageCarouselAdapter.notifyDataSetChanged();
                        }else if(imgReqObject instanceof CardType3 && audioReqFor ==4){
                            // The same blank-item clean-up as the photo and video bulk branches,
                            // then one audio item per entry.
                            Iterator<CardCarousel> iterator = cardType3.getCardCarouselList().iterator();
                            while (iterator.hasNext())
                            {
                                CardCarousel mCarousel = iterator.next();
                                if (mCarousel.getTitle().equals("") && mCarousel.getDesc().equals("") && mCarousel.getPhotoURL()==null) {
                                    iterator.remove();
                                }
                            }
                            for (int p = 0; p < audioObj.length(); p++) {
                                JSONObject mAudio = audioObj.getJSONObject(p);
                                String audioThumbURL = mAudio.getString("thumb_path");
                                String audioMediaURL = mAudio.getString("file_path");
                                CardCarousel mCarousel = new CardCarousel();
                                mCarousel.setId(Helper.getRandNum(99999,999999));
                                mCarousel.setPhotoURL(audioThumbURL);
                                mCarousel.setMediaURL(audioMediaURL);
                                mCarousel.setType(2);
                                mCarousel.setIsNew(1);
                                cardType3.getCardCarouselList().add(mCarousel);
                            }
                            cardMessageCarouselAdapter.notifyDataSetChanged();
                            listCardT3Carousel.smoothScrollToPosition(cardType3.getCardCarouselList().size());
                        }
                        else if(imgReqObject instanceof CardType4 && audioReqFor ==5) {
                            // Fills the list item chosen through addListItemAudio, using only the
                            // first array entry.
                            JSONObject mAudio = audioObj.getJSONObject(0);
                            String audioThumbURL = mAudio.getString("thumb_path");
                            String audioMediaURL = mAudio.getString("file_path");
                            imgCardListItem.setPhotoURL(audioThumbURL);
                            imgCardListItem.setMediaURL(audioMediaURL);
                            imgCardListItem.setType(2);
                            Bitmap mImg = BitmapFactory.decodeFile(audioThumbURL);
                            imgCardListItem.setPhoto(mImg);
                            imgCardListItem.setIsNew(1);
                            cardListAdapter.notifyDataSetChanged();
                        }else if(imgReqObject instanceof CardType4 && audioReqFor ==6){
                            // T4 bulk audio: blank rows are dropped, then one audio row with isNew
                            // 1 is added per entry, and the container scrolls down after 500 ms.
                            Iterator<CardListItem> iterator = cardType4.getCardListItemList().iterator();
                            while (iterator.hasNext()) {
                                CardListItem listItem = iterator.next();
                                if (listItem.getTitle().equals("") && listItem.getDesc().equals("") && listItem.getInfo().equals("") && listItem.getPhotoURL()==null) {
                                    iterator.remove();
                                }
                            }
                            for (int p = 0; p < audioObj.length(); p++) {
                                JSONObject mAudio = audioObj.getJSONObject(p);
                                String audioThumbURL = mAudio.getString("thumb_path");
                                String audioMediaURL = mAudio.getString("file_path");
                                CardListItem mItem = new CardListItem();
                                mItem.setId(Helper.getRandNum(9999,999999));
                                mItem.setPhotoURL(audioThumbURL);
                                mItem.setMediaURL(audioMediaURL);
                                mItem.setType(2);
                                mItem.setIsNew(1);
                                cardType4.getCardListItemList().add(mItem);
                            }
                            cardListAdapter.notifyDataSetChanged();
                            panelT4CardList.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    panelT4CardList.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 500);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
    /**
     * Deletes one slide. It removes the page view tagged with the item's id if one is found, drops
     * the item from the list, notifies the slider adapter and redraws the dots. findViewWithTag
     * compares by equals, so a page's tag must equal item.getId() as an object.
     */
    public void removeSliderItem(CardSliderItem item){
        View view = viewPagerCardT1.findViewWithTag(item.getId());
        if(view!=null){
            viewPagerCardT1.removeView(view);
        }
        cardType1.getCardSliderItemList().remove(item);
        cardSliderViewPager.notifyDataSetChanged();
        // The dots are rebuilt with the pager's current page highlighted. With one slide or none
        // the dot row is hidden.
        updateSliderDots(viewPagerCardT1.getCurrentItem());
    }
    /**
     * Rebuilds the dot row for the current slide count with mIndex highlighted. A new adapter is
     * created each time, and pagingDotAdapter keeps it for the page-change listener.
     */
    public void updateSliderDots(int mIndex){
        // With one slide or none the row is hidden, and the previous adapter stays in
        // pagingDotAdapter.
        if(cardType1.getCardSliderItemList().size()>1){
            pagingDotAdapter = new PagingDotAdapter(mContext,cardType1.getCardSliderItemList().size(),mIndex);
            listPagingPhotos.setAdapter(pagingDotAdapter);
            listPagingPhotos.setVisibility(View.VISIBLE);
        }else{
            listPagingPhotos.setVisibility(View.GONE);
        }
    }
    /**
     * Entering edit mode through the switch runs its checked-change listener, which swaps every
     * card to its editors. A switch that is already checked is left alone.
     */
    public void changeModeToEdit(){
        if(!switchCardMode.isChecked()){
            switchCardMode.setChecked(true);
        }
    }
}
