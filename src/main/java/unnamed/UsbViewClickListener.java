package unnamed;

import android.view.View;

import cn.jalletro.service.UsbView;

public class UsbViewClickListener implements View.OnClickListener {
	
	final UsbView view;
	
	public UsbViewClickListener(UsbView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		view.showConfirmDialog();
	}

}
