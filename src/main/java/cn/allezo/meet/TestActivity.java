/*
 * Gate screen with two buttons. The first asks for write-external permission when it is missing
 * and shows a toast about its state. The second opens SplashActivity and finishes this screen, but
 * only once that permission is held; otherwise it shows a toast.
 */
package cn.allezo.meet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.allezo.meet.activity.SplashActivity;
import cn.allezo.meet.utils.PermissionUtil;

public class TestActivity extends Activity implements View.OnClickListener {

	Button btn_1 = null;
	Button btn_2 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);

		findViewById(R.id.btn_1).setOnClickListener(this);
		findViewById(R.id.btn_2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_1){
			if(!PermissionUtil.getInstance().hasWriteExternalPermission(this)){
				//没有申请权限
				PermissionUtil.getInstance().requestWriteExternalPermission(this);
				Toast.makeText(this,"请开启读写权限",Toast.LENGTH_SHORT).show();

			}else{
				Toast.makeText(this,"已经开启读写权限，请点击开启应用",Toast.LENGTH_SHORT).show();
			}
		}else if(v.getId() == R.id.btn_2){
			// The permission is checked again on each tap, because it may have been granted or
			// revoked since the first button was used.
			if(PermissionUtil.getInstance().hasWriteExternalPermission(this)) {
				startActivity(new Intent(this, SplashActivity.class));
				finish();
			}else{
				Toast.makeText(this,"请开启读写权限",Toast.LENGTH_SHORT).show();
			}
		}
	}
}
