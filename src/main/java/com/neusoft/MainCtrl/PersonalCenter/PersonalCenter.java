/*
 * Read-only profile screen. The WHERE_ACTIVITY intent extra chooses the data source: the signed-in
 * user's AppInfo.personalInfo, or a PersonalInfo passed as a parcelable extra from the friends
 * list. Both paths fill the same seven labelled text views and choose an avatar from the sex code.
 */
package com.neusoft.MainCtrl.PersonalCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;

        /**
         * 个人中心
         */
public class PersonalCenter  extends BaseActivity{
	
	  private TextView txtTitle ;
	  private Button btBack ;
	  //昵称
	  private TextView txtNickName ;
	  //姓名
	  private TextView txtName ;
	  //性别
	  private TextView txtSex ;
	  //所属地
	  private TextView txtAddr ;
	  //绑定电话
	  private TextView txtTel ;
	  //身份证号码
	  private TextView txtCard;
	  //出生日期
	  private TextView txtBirthday ;
	  
	  //头像
	  private ImageView iamgesex = null;
	  
	  private LinearLayout lay00 ;
	  private Context ctx=null;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
       
        // Only "MainCtrl" and "Friends" fill the fields; any other value, or a missing extra,
        // leaves the title and fields as the layout defines them.
        String strActivityname = getIntent().getStringExtra("WHERE_ACTIVITY");
        
        setContentView(R.layout.personal_center);
        
        ctx=this;
        //背景
        lay00= (LinearLayout)findViewById(R.id.lay00) ;
		Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		
		txtTitle=(TextView) findViewById(R.id.txtTitle);  
		btBack=(Button)findViewById(R.id.btBack);  

		//头像
		iamgesex = (ImageView)findViewById(R.id.iamgesex) ;
		
		//信息框
		Bitmap bm0=AppInfo.readBitMap(ctx, R.drawable.pic_gerenxinxi_kuang);
		// One drawable instance is set as the background of all seven text views below.
		BitmapDrawable bg0 = new BitmapDrawable(bm0);
		
		txtNickName=(TextView)findViewById(R.id.txtNickName);  
		txtName=(TextView)findViewById(R.id.txtName);
		txtSex=(TextView)findViewById(R.id.txtSex);
		txtAddr=(TextView)findViewById(R.id.txtAddr);
		txtTel=(TextView)findViewById(R.id.txtTel);
		txtCard=(TextView)findViewById(R.id.txtCard);
		txtBirthday=(TextView)findViewById(R.id.txtBirthday);
		
		txtNickName.setBackgroundDrawable(bg0);
		txtName.setBackgroundDrawable(bg0);
		txtSex.setBackgroundDrawable(bg0);
		txtAddr.setBackgroundDrawable(bg0);
		txtTel.setBackgroundDrawable(bg0);
		txtCard.setBackgroundDrawable(bg0);
		txtBirthday.setBackgroundDrawable(bg0);
		
		
		btBack.setOnClickListener(onClickListener);
		
     
		// The user's own profile comes from the shared AppInfo.personalInfo, not from the intent.
		if("MainCtrl".equals(strActivityname)){//查看本人信息

			
			txtTitle.setText("个人中心");
			
			txtNickName.setText("昵称:" + AppInfo.personalInfo.getNickName());
			txtName.setText("姓名:" +AppInfo.personalInfo.getName());
			//性别
			String sex = "";
			// Sex code "0" gives 女 with the women image and "1" gives 男 with the men image; any
			// other value, including null, gives the default image and an empty sex text after the
			// label.
			if("0".equals(AppInfo.personalInfo.getSex())){
				sex = "女";
				iamgesex.setImageBitmap(AppInfo.readBitMap(ctx,R.drawable.pic_women));
			}else if("1".equals(AppInfo.personalInfo.getSex())){
				sex = "男";
				iamgesex.setImageBitmap(AppInfo.readBitMap(ctx,R.drawable.pic_men));
			}else{
				iamgesex.setImageBitmap(AppInfo.readBitMap(ctx,R.drawable.pic_moren));
			}
			txtSex.setText("性别：" + sex);
			txtAddr.setText("所属地：" + AppInfo.personalInfo.getCityName());
			txtTel.setText("绑定电话：" + AppInfo.personalInfo.getPhone());
			txtCard.setText("身份证号码：" + AppInfo.personalInfo.getIDCard());
			txtBirthday.setText("出生日期：" + AppInfo.personalInfo.getBirthday());
			
		}else if("Friends".equals(strActivityname)){ //从"好友列表"跳过来的
			
			// The friend's data arrives as the "FRIENDSINFO" parcelable, and the title shows the
			// friend's name instead of a fixed caption.
			PersonalInfo oPersonalInfo = getIntent().getParcelableExtra("FRIENDSINFO");
			
			txtTitle.setText(oPersonalInfo.getName());
			
			txtNickName.setText("昵称:" + oPersonalInfo.getNickName());
			txtName.setText("姓名:" + oPersonalInfo.getName());
			//性别
			String sex = "";
			// Same sex-to-avatar mapping as the own-profile branch, applied to the friend's
			// record.
			if("0".equals(oPersonalInfo.getSex())){
				sex = "女";
				iamgesex.setImageBitmap(AppInfo.readBitMap(ctx,R.drawable.pic_women));
			}else if("1".equals(oPersonalInfo.getSex())){
				sex = "男";
				iamgesex.setImageBitmap(AppInfo.readBitMap(ctx,R.drawable.pic_men));
			}else{
				iamgesex.setImageBitmap(AppInfo.readBitMap(ctx,R.drawable.pic_moren));
			}
			txtSex.setText("性别：" + sex);
			txtAddr.setText("所属地：" + oPersonalInfo.getCityName());
			txtTel.setText("绑定电话：" + oPersonalInfo.getPhone());
			txtCard.setText("身份证号码：" + oPersonalInfo.getIDCard());
			txtBirthday.setText("出生日期：" + oPersonalInfo.getBirthday());
			
		}
	} 
    
    //返回按钮控制
	View.OnClickListener onClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (v.getId() == R.id.btBack) {
				finish();	
			} 
		}		
	};
    
		 @Override
		    protected void onDestroy() {
		    	super.onDestroy();
		    	// Called after the superclass teardown, once this screen's bitmaps are no longer
		    	// referenced by live views.
		    	AppInfo.gc();
		    }
}
