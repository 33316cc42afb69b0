/*
 * Shows one article from the Content table, chosen by the static ContentID. The body is shown as
 * plain text, or as text blocks alternating with pictures when it holds markers such as {12}.
 * onCreate reads the article, finds the previous and next article of the same subject, and builds
 * the views. It then wires buttons for font size, favourites, moving to a neighbouring article and
 * exporting to an HTML page. The fields title and content are filled while loading and read later
 * by the favourite and export handlers.
 */
package net.fenvofen.middleschoolpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.guohead.sdk.GHView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowContent extends Activity {
	/**
	 * Static so that a caller, or the previous and next handlers, can pick the article before the
	 * activity starts; -1 matches no row, so loading then fails into the catch block.
	 */
	public static int ContentID = -1;

	String content;
	String title = "";
	TextView lblContent = null;
	ImageView btnSound = null;

	/**
	 * IDs of the neighbouring articles within the same subject; -1 means there is none, and the
	 * previous or next button then shows a toast instead of navigating.
	 */
	int PreID = -1;
	int NextID = -1;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics dm = new DisplayMetrics();

		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The width is also used later to scale pictures, not only to choose the layout.
		int displayWidth = dm.widthPixels;

		int displayHeight = dm.heightPixels;

		// 竖屏与横屏使用不同布局
		if (displayWidth < displayHeight) {
			setContentView(R.layout.showcontent);
		} else {
			setContentView(R.layout.showcontent2);
		}

		// 广告部分
		GHView mGHView_1 = (GHView) findViewById(R.id.mGHView_1);
		mGHView_1.setAdUnitId(DBHelper.FirstPageAD);
		mGHView_1.startLoadAd();// 开始加载广告

		lblContent = (TextView) findViewById(R.id.lblContent);
		TextView lblTitle = (TextView) findViewById(R.id.lblTiTle);
		ImageView imgPre = (ImageView) findViewById(R.id.imgPre);
		ImageView imgNext = (ImageView) findViewById(R.id.imgNext);

		// 获取字体大小设置，并设置
		int fontSize = DBHelper.helper.getFontSize();
		// Only the plain-text label gets the size here; the TextViews built for picture articles
		// take fontSize when they are created below.
		lblContent.setTextSize(fontSize);

		// 获取数据库中的内容
		try {
			String sql = "select SubjectID,Title,Remark from Content where ContentID="
					+ ContentID;
			SQLiteDatabase db = DBHelper.helper.getReadableDatabase();
			Cursor result = db.rawQuery(sql, null);
			// If no row has this ContentID, moveToFirst finds nothing and the getInt below throws,
			// so the catch block reports the error.
			result.moveToFirst();

			int SubjectID = result.getInt(0);
			title = result.getString(1);
			content = result.getString(2);

			// The title is shown in the header and reused as the favourite title and as export
			// file and folder names.
			title = title.replace("\r", "");
			sql = "select ContentID from Content where SubjectID="
					+ SubjectID;

			Cursor idCursor = db.rawQuery(sql, null);

			// Walks the subject's IDs in the order the query returns them, with firstID holding
			// the last ID seen before the current one. With IDs 3, 5, 9 and ContentID 5, the loop
			// ends with PreID 3 and NextID 9. An ID of 0 counts as no previous article.
			int firstID = 0;
			// 查找同一科目中的上一篇和下一篇
			while (idCursor.moveToNext()) {
				int id = idCursor.getInt(0);

				if (id != ContentID) {
					firstID = id;
				} else {

					if (firstID != 0) {
						PreID = firstID;
						imgPre.setImageDrawable(this.getResources().getDrawable(
								R.drawable.icon_previous1));
					}

					// Advancing the same cursor once more reads the row after the current article;
					// if the current one is last, NextID stays -1.
					if (idCursor.moveToNext()) {
						NextID = idCursor.getInt(0);
						imgNext.setImageDrawable(this.getResources().getDrawable(
								R.drawable.icon_next1));
					}

					break;
				}
			}

			// Everything needed afterwards is already held in title, content, PreID and NextID, so
			// the cursors and database can be closed before the views are built.
			result.close();
			idCursor.close();
			db.close();

			lblTitle.setText(title);
			lblContent.setText("");

			LinearLayout linear = (LinearLayout) findViewById(R.id.linear);

			// 先提取图片的编号，形如{123}
			Pattern pattern = Pattern.compile("[{]\\d{1,6}[}]");
			Matcher matcher = pattern.matcher(content);

			// Markers are kept in order of appearance, so entry i pairs with text chunk i built
			// below.
			List<String> matchers = new ArrayList<String>();
			while (matcher.find()) {
				matchers.add(matcher.group());
			}

			// 如果有图片
			if (matchers.size() > 0) {

				// 图片处理
				lblContent.setVisibility(View.GONE);

				// Holds the index just past the most recent '}', which is where the next text
				// chunk starts.
				int length = 0;

				List<String> texts = new ArrayList<String>();

				// Splits content at each "{": every chunk runs from the char after the previous
				// "}" up to the "{", so chunk i is the text before picture i. For
				// "abc\n{12}def\n{7}" this yields "abc" then "def"; the last chunk runs to the end of
				// content, its final char included.
				for (int i = 0; i < content.length(); i++) {
					char chr = content.charAt(i);

					if (chr == '{' || i == content.length() - 1) {

						String text = "";

						if (i > length) {
							text = content.substring(length, chr == '{' ? i : i + 1);
						}

						// When the body ends with a marker, the final chunk would hold that
						// marker, so it is emptied. For example, "abc{12}" gives the chunks "abc"
						// and "", which shows abc and then picture 12.
						if (chr == '}' && i == content.length() - 1) {
							text = "";
						}

						// One trailing line break is trimmed. Then any chunk of two characters or
						// fewer is blanked, so a chunk made only of a line break between two
						// pictures produces no TextView.
						if (text.endsWith("\r\n")) {
							text = text.substring(0, text.length() - 2);
						}

						if (text.endsWith("\n")) {
							text = text.substring(0, text.length() - 1);
						}

						if (text.length() <= 2) {
							text = "";
						}
						texts.add(text);
					}

					if (chr == '}') {
						length = i + 1;
					}
				}

				// texts and matchers are paired by index: chunk i is shown, then picture i. A
				// trailing chunk with no matching picture shows text only.
				for (int i = 0; i < texts.size(); i++) {
					// 文字
					if (texts.get(i).length() > 1) {
						TextView tv = new TextView(this);
						tv.setText(texts.get(i));
						tv.setTextColor(Color.WHITE);
						tv.setTextSize(fontSize);
						linear.addView(tv);
					}

					if (matchers.size() > i) {
						// The braces are stripped and the digits become the picture number; the
						// pattern allows at most six digits, so parseInt cannot overflow.
						int picID = Integer.parseInt(matchers.get(i)
								.replace("{", "").replace("}", ""));
						ImageView img = new ImageView(this);
						// A null result from ReadFile.ReadImage skips both the image and its
						// spacer.
						Bitmap bmp = ReadFile.ReadImage("data2/"
								+ picID + ".db", this);
						if (bmp != null) {

							// A picture wider than the screen is scaled down to exactly the screen
							// width, keeping its aspect ratio.
							if (bmp.getWidth() > displayWidth) {
								float ratio = (float) (1.0 * displayWidth / bmp
										.getWidth());
								Matrix matrix = new Matrix();
								// 设置缩放系数
								matrix.postScale(ratio, ratio);
								bmp = Bitmap.createBitmap(bmp, 0, 0,
										bmp.getWidth(), bmp.getHeight(),
										matrix, true);
							}

							// On screens at least 480 pixels wide, a picture still wider than 350
							// pixels is scaled to the screen width, which can enlarge it. A
							// 400-pixel picture on a 720-pixel screen gets ratio 1.8 and becomes
							// 720 wide; a 300-pixel picture is left as is.
							if (displayWidth >= 480) {
								if (bmp.getWidth() > 350) {
									float ratio = (float) (1.0 * displayWidth / bmp
											.getWidth());
									Matrix matrix = new Matrix();
									// 设置缩放系数
									matrix.postScale(ratio, ratio);
									bmp = Bitmap
											.createBitmap(bmp, 0, 0,
													bmp.getWidth(),
													bmp.getHeight(), matrix,
													true);
								}
							}

							img.setImageBitmap(bmp);
							linear.addView(img);

							// 增加一个TextView为了有空间显示
							TextView tv = new TextView(this);
							tv.setText("  ");
							// Integer division halves the size, so a font size of 16 gives an 8 sp
							// blank line under the picture.
							tv.setTextSize(fontSize / 2);
							linear.addView(tv);
						}
					}
				}

			} else {
				lblContent.setText(content);
			}
		} catch (Exception ex) {
			// Any failure while loading the article or building its views ends up here, and the
			// error text is put into lblContent.
			Toast.makeText(this, "出错了！" + ex.getMessage(), Toast.LENGTH_SHORT)
					.show();
			lblContent.setText("出错了！");
		}

		// 设置字体样式
		LinearLayout btnFont = (LinearLayout) findViewById(R.id.btnFont);
		// Each dialog button stores its size through DBHelper, so later screens read it back, and
		// applies it at once to lblContent only. TextViews built for picture articles keep their
		// old size until the screen is created again.
		btnFont.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater
						.from(getApplicationContext());

				final View dialog = factory.inflate(R.layout.fontdialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShowContent.this);
				builder.setView(dialog);
				builder.setTitle("设置字体大小：");

				builder.setPositiveButton("大字体",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								DBHelper.helper.setFontSize(20);
								lblContent.setTextSize(20F);
							}
						});

				builder.setNeutralButton("中字体",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								DBHelper.helper.setFontSize(16);
								lblContent.setTextSize(16F);
							}
						});

				builder.setNegativeButton("小字体",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								DBHelper.helper.setFontSize(12);
								lblContent.setTextSize(12F);
							}
						}).show();

			}
		});

		// 收藏
		LinearLayout btnFavor = (LinearLayout) findViewById(R.id.btnFavor);
		btnFavor.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The lookup only decides whether to stop early; if it throws, a toast is shown
				// and the dialog still opens.
				try {
					SQLiteDatabase db = DBHelper.helper.getWritableDatabase();
					String sql = "select * from Favor where ContentID="
							+ ContentID;
					Cursor result = db.rawQuery(sql, null);

					// If the article is already saved, this returns before the dialog opens.
					if (result.getCount() > 0) {
						result.close();
						db.close();
						Toast.makeText(ShowContent.this, "该文章已收藏过了！",
								Toast.LENGTH_SHORT).show();
						return;
					}

					result.close();
					db.close();
				} catch (Exception ex) {
					Toast.makeText(ShowContent.this, "收藏出错了！", Toast.LENGTH_SHORT)
							.show();
				}

				LayoutInflater factory = LayoutInflater
						.from(getApplicationContext());

				// The view is final so that the confirm handler can read back the title the user
				// edited, which starts as the article title.
				final View dialog = factory.inflate(R.layout.favordialog, null);
				EditText txtFavorTitle = (EditText) dialog
						.findViewById(R.id.txtFavorTitle);
				txtFavorTitle.setText(title);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShowContent.this);
				builder.setView(dialog);
				builder.setTitle("加入收藏：");

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog2,
									int which) {
							}
						});

				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog2,
									int which) {
								EditText txtFavorTitle = (EditText) dialog
										.findViewById(R.id.txtFavorTitle);
								try {
									SQLiteDatabase db = DBHelper.helper
											.getWritableDatabase();
									// The values are bound as parameters, so quotes in the edited
									// title are stored as typed.
									String sql = "insert into Favor (ContentID,Title) values (?,?)";
									db.execSQL(sql, new Object[] { ContentID,
											txtFavorTitle.getText().toString() });
									Toast.makeText(ShowContent.this, "收藏成功",
											Toast.LENGTH_SHORT).show();
								} catch (Exception exx) {
									Toast.makeText(ShowContent.this, "收藏出错",
											Toast.LENGTH_SHORT).show();
								}
							}
						}).create().show();

			}
		});

		// 向前
		LinearLayout btnPre = (LinearLayout) findViewById(R.id.btnPre);
		btnPre.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (PreID == -1) {
					Toast.makeText(ShowContent.this, "已是第一篇了！",
							Toast.LENGTH_SHORT).show();
				} else {
					// The static ID changes before the new instance starts, so its onCreate loads
					// the previous article; finishing this instance means it does not stay behind
					// the new one.
					ContentID = PreID;
					Intent intent = new Intent();
					intent.setClass(ShowContent.this, ShowContent.class);
					startActivity(intent);

					ShowContent.this.finish();
				}
			}
		});

		LinearLayout btnNext = (LinearLayout) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (NextID == -1) {
					Toast.makeText(ShowContent.this, "最后一篇了！",
							Toast.LENGTH_SHORT).show();
				} else {
					// Same steps as the previous button, moving to NextID instead.
					ContentID = NextID;
					Intent intent = new Intent();
					intent.setClass(ShowContent.this, ShowContent.class);
					startActivity(intent);

					ShowContent.this.finish();
				}
			}
		});

		// 导出
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				try {
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						Toast.makeText(ShowContent.this, "请插入SD卡！",
								Toast.LENGTH_LONG).show();
						return;
					}

					// mkdir creates one level only, so the parent folder must be made before the
					// export folder; neither result is checked.
					File dirFENVOFEN = new File("/sdcard/fenvofen");
					if (!dirFENVOFEN.exists() || !dirFENVOFEN.isDirectory()) {
						dirFENVOFEN.mkdir();
					}

					File dirZZKSST = new File("/sdcard/fenvofen/导出的中考试题");
					if (!dirZZKSST.exists() || !dirZZKSST.isDirectory()) {
						dirZZKSST.mkdir();
					}
				} catch (Exception ex) {
					Toast.makeText(ShowContent.this, "导出错误！", Toast.LENGTH_LONG)
							.show();
					return;
				}

				// 保存文本
				String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
						+ "<html  xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
						+ "<title>" + title + "</title>"
						+ "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />"
						+ "</head><body>$text$</body></html>";

				// content stays null when the article failed to load; there is nothing to export.
				if (content == null) {
					Toast.makeText(ShowContent.this, "导出错误！", Toast.LENGTH_LONG)
							.show();
					return;
				}

				Pattern pattern = Pattern.compile("[{]\\d{1,6}[}]");
				Matcher matcher = pattern.matcher(content);

				List<String> matchers = new ArrayList<String>();
				while (matcher.find()) {
					matchers.add(matcher.group());
				}

				// An article with pictures is exported into a folder named after its title, which
				// holds the page and one PNG per picture. An article without pictures becomes a
				// single title.htm file. In both cases an existing folder or file counts as a
				// previous export, and nothing is written.
				if (matchers.size() > 0) {
					File dir = new File("/sdcard/fenvofen/导出的中考试题/"
							+ title);
					if (dir.exists()) {
						Toast.makeText(ShowContent.this, "该文章已导出过了！",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// 创建文件夹
					dir.mkdir();

					// 取到图片
					String tmpHTML = "";
					// Chunks are split exactly as in onCreate, so the page keeps the on-screen
					// order of text and pictures.
					int length = 0;

					List<String> texts = new ArrayList<String>();

					for (int i = 0; i < content.length(); i++) {
						char chr = content.charAt(i);
						if (chr == '{' || i == content.length() - 1) {

							String text = "";

							if (i > length) {
								text = content.substring(length, chr == '{' ? i : i + 1);
							}
							if (chr == '}' && i == content.length() - 1) {
								text = "";
							}

							if (text.endsWith("\r\n")) {
								text = text.substring(0, text.length() - 2);
							}

							if (text.endsWith("\n")) {
								text = text.substring(0, text.length() - 1);
							}

							if (text.length() <= 2) {
								text = "";
							}
							texts.add(text);
						}

						if (chr == '}') {
							length = i + 1;
						}
					}

					for (int i = 0; i < texts.size(); i++) {
						// Every chunk is followed by a line break before its picture, even an
						// empty chunk.
						tmpHTML += texts.get(i) + "<br>";

						if (matchers.size() > i) {
							int picID = Integer.parseInt(matchers.get(i)
									.replace("{", "").replace("}", ""));
							Bitmap bmp = ReadFile.ReadImage(
									"data2/" + picID + ".db",
									ShowContent.this);
							try {
								// ReadImage returns null when the picture can't be read, which is
								// reported as an export error like a failed write.
								if (bmp == null) {
									throw new IOException();
								}
								// Each picture is saved as a full-quality PNG named by its number
								// and linked by a relative src, so the page shows pictures only
								// when it sits in the same folder.
								FileOutputStream fos = new FileOutputStream(
										"/sdcard/fenvofen/导出的中考试题/"
												+ title + "/" + picID + ".png");
								bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.flush();

								fos.close();
								tmpHTML += "<br/><img src='" + picID
										+ ".png' /><br/>";

								// This toast appears once for each written picture; writing the
								// page itself shows no toast unless it fails.
								Toast.makeText(ShowContent.this, "导出成功！",
										Toast.LENGTH_SHORT).show();
							} catch (IOException ex) {
								Toast.makeText(ShowContent.this, "导出错误！",
										Toast.LENGTH_LONG).show();
							}
						}
					}

					// 创建文件
					try {
						// 生成HTML文件
						html = html.replace("$text$", tmpHTML).replace(
								"\r\n", "<br/>");

						// Before this, the replace above turned the remaining \r\n breaks inside
						// the chunks into <br/>. The page is written next to its pictures as
						// title.htm.
						File file = new File("/sdcard/fenvofen/导出的中考试题/" + title
								+ "/" + title + ".htm");

						FileOutputStream os = new FileOutputStream(file);
						byte[] data = html.getBytes("utf-8");

						// UTF-8 BOM
						byte[] bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
						os.write(bom);
						os.write(data);

						os.close();
					} catch (IOException ex) {
						Toast.makeText(ShowContent.this,
								"导出错误！" + ex.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
				}
				// 无图片
				else {
					// Without pictures the raw content is placed in the page, with each \r\n
					// turned into <br/>, and the title also names the file.
					File file = new File("/sdcard/fenvofen/导出的中考试题/"
							+ title + ".htm");
					if (file.exists()) {
						Toast.makeText(ShowContent.this, "该文章已导出过了！",
								Toast.LENGTH_SHORT).show();
						return;
					}

					// 生成HTML文件
					try {
						html = html.replace("$text$", content).replace("\r\n",
								"<br/>");

						FileOutputStream os = new FileOutputStream(file);
						byte[] data = html.getBytes("utf-8");

						// UTF-8 BOM
						byte[] bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
						os.write(bom);
						os.write(data);

						os.close();

						// 文件导出成功
						Toast.makeText(ShowContent.this, "导出成功！",
								Toast.LENGTH_SHORT).show();
					} catch (IOException ex) {
						Toast.makeText(ShowContent.this,
								"导出错误！" + ex.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		});
	}

}
