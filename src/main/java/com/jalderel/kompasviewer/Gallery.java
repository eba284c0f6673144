package com.jalderel.kompasviewer;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

// Activity Выбор файла - Галерея или загрузка с диска
public class Gallery extends Activity {
	static final String APP_KEY = "YOUR_APP_KEY";
	static final int DBX_CHOOSER_REQUEST = 1;
	/**
	 * Set on create and again whenever the list is rewritten; its existence tells
	 * onWindowFocusChanged whether filesList_ has been read.
	 */
	File file_;
	public int rowSize_ = 0;  // размер столбца таблицы в пикселях
    public int colCount_ = 0; // Количество столбцов таблицы
    ImageButton selected_ = null; // Выбранная для редактирования кнопка с картинкой
    TableRow lastRow_ = null; // Последняя добавленная строка
    public int galCount_ = 0;
	/**
	 * Stays null until gallery.txt has been read once; after any read it is non-null. Each entry
	 * is "modelPath;previewPath".
	 */
	List<String> filesList_ = null;
	
	private static final int REQUEST_LOAD = 0;	
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String RESULT_TYPE = "RESULT_TYPE";
	
	
	// Код создания окна -------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView (R.layout.activity_gallery);
		// Файл списка картинок галереи
		File path = getFilesDir();
		file_ = new File (path, "gallery.txt");
        // Without an existing file nothing is read, filesList_ stays null and the gallery shows
        // only the + button.
        if (file_.exists())	readGalleryFile (); // Прочитаем список картинок галереи
		selected_ = null;        
	}

	// Считывание файла галереи
	void readGalleryFile () {
		filesList_ = new ArrayList<String>();
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(openFileInput("gallery.txt")));
			String line;
			while((line = br.readLine()) != null) {
				filesList_.add(line);
			}
			
			br.close();
			// Updated only after the whole file is read, so on an I/O error it keeps its previous
			// value.
			galCount_ = filesList_.size();			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Добавлении файла к списку файлов в галереи
	void addGalleryFile (String fileName) {
		try {
			// Путь к файлу картинки
			File path = getFilesDir();
        	// Нужно сделать файл с картинкой для кнопки
        	File thumb = File.createTempFile("prw", ".tif");
			file_ = new File (path, "gallery.txt");
	        if (file_.exists())	file_.delete(); // Пересоздаем файл галереи

			// The file is rebuilt from the in-memory filesList_, so that list must match the file
			// on disk, or earlier entries are lost.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("gallery.txt", Context.MODE_PRIVATE)));
			// Записываем новый файл
			bw.write(fileName); // Добавим файл в начало списка
    		bw.write(";"); // Разделитель имени файла и пути к файлу превью
    		bw.write(thumb.getAbsolutePath()); // путь к файлу превью
			//запишем картинку для кнопки
    		Viewer.saveFilePreview (fileName.getBytes(), thumb.getAbsolutePath().getBytes());
			
			// Null when gallery.txt never existed; then the file holds only the new entry.
			if (filesList_ != null) {
				for (int i = 0; i < filesList_.size(); i++) {
					bw.newLine();
					bw.write(filesList_.get(i));
				}
			}
				
			bw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Удаление файла из списка
	void delGalleryFile (String filePath) {
		try {
			// Путь к файлу картинки
			File path = getFilesDir();
        	
			// Удаление картинки кнопки
        	int index = filePath.indexOf(";");
        	if (index != -1) {
        		String picPath = filePath.substring( index + 1, filePath.length ());
        		File picFile = new File (picPath);
        		if ( picFile.exists()) picFile.delete(); 
        	}
    			        	
        	// Удаление файла из файла галереи
			file_ = new File (path, "gallery.txt");
	        if (file_.exists())	file_.delete(); // Пересоздаем файл галереи

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("gallery.txt", Context.MODE_PRIVATE)));
			// Записываем новый файл
			for (int i = 0; i < filesList_.size(); i++) {
				String filePath_ = filesList_.get(i); 
				// Only lines equal to the whole entry are skipped. The model file itself is not
				// deleted, only its preview and its line.
				if (filePath_.compareTo(filePath) == 0) continue;
				bw.write(filesList_.get(i));
				bw.newLine();
			}
				
			bw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Удаляем выбранный файл - обработчик нажатия на корзинку
	public void delSelectedFile () {
		ImageButton filterButton = (ImageButton) findViewById(R.id.filterBtn);
		filterButton.setVisibility(View.VISIBLE);
		ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteBtn);
		deleteButton.setVisibility(View.GONE);
		// Удаляем файл из списка и по возможности все соответсвующие файлы 
		String filePath = (String)selected_.getTag();
		delGalleryFile (filePath);
		// И перерисовываем галерею 
		refreshGallery ();
	}
	
	// окно отрисовалось
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// filesList_ is non-null whenever gallery.txt exists, because every path that creates the
		// file is followed by a reread.
		if (file_.exists())
			galCount_ = filesList_.size();
		else galCount_ = 0;
		// Кнопка Project
		ImageButton filterButton = (ImageButton) findViewById(R.id.filterBtn);
		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addFile ();
			}
		});
		
		// Кнопка Download
		ImageButton downloadBtn = (ImageButton) findViewById(R.id.downloadBtn);
		downloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Кнопка Delete
		ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteBtn);
		deleteButton.setVisibility(View.GONE);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delSelectedFile ();
			}
		});

		// Обработчик нажатия на кнопку загрузить файл с сервера
		Button loadButton = (Button) findViewById(R.id.loadButton);
		loadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText loadText = (EditText) findViewById(R.id.loadText);
				loadFileFromHttp (loadText.getText().toString ()); // Начинаем загрузку файла в фоновом режиме
			}
		});
		
	    ScrollView scrollView = (ScrollView) findViewById(R.id.tableScroll);
	    if (hasFocus == false) return;
	    // Stops the table being built a second time when focus returns, for example after the file
	    // dialog closes.
	    if (scrollView.getChildCount() > 0) return; // Уже отрисовалось
		int scrollHeight = scrollView.getHeight();
		int scrollWidth = scrollView.getWidth();
		// Wider than tall means landscape with 5 square cells per row, otherwise 3. With a 1080 px
		// wide portrait view each cell is 1080 / 3 = 360 px. Any remainder of the division is left
		// unused.
		if (scrollHeight < scrollWidth) {
			colCount_ = 5; // В ряд 5 кнопок
			rowSize_ = scrollWidth / colCount_;
		}
		else {
			colCount_ = 3; // В ряд 3 кнопки
			rowSize_ = scrollWidth / colCount_;
		}
		TableLayout table = new TableLayout(this);
		table.setStretchAllColumns(false);
		table.setShrinkAllColumns(false);
		// Создаем первую строку с кнопками
		TableRow row = new TableRow(this);
		table.addView(row);
		lastRow_ = row;
		// The + button always takes the first cell, so the first row holds colCount_ − 1 entries.
		// With 3 columns and 4 entries: row 1 = +, e0, e1; row 2 = e2, e3.
		addPlusButton (); // Добавили кнопку +
		for (int i=0; i < galCount_; i++) {
			if (lastRow_.getChildCount() >= colCount_) {
				row = new TableRow(this);
				table.addView(row);
				lastRow_ = row;
			}
			String fileName = filesList_.get(i);
			addImage (fileName, lastRow_); // добавили кнопку с картинкой
		}
		scrollView.addView(table);
	}	
	
	//  Загрузка файла с сервера в фоновом режиме
    public void loadFileFromHttp (String url) {
    	new DownLoadTask ().execute(url); 
    }
	
	// Событие нажатия на кнопку Project на панели
	public void addFile () {
		// Without the permission the file dialog is opened from onRequestPermissionsResult once
		// access is granted. If it is refused, nothing happens.
		if (ContextCompat.checkSelfPermission(this,
		      				Manifest.permission.READ_EXTERNAL_STORAGE)
		      				== PackageManager.PERMISSION_GRANTED) {
			Intent i = new Intent(getBaseContext(), FileDialog.class);
			startActivityForResult(i, REQUEST_LOAD);	
			   return;
		  }
		  else {
		    ActivityCompat.requestPermissions(this,
		      new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
		      REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE);
		  }	
	}

	// Обработчик запроса разрещений
    @SuppressWarnings("deprecation")
	@Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE: {
                // Only one permission is requested, so only the first result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(getBaseContext(), FileDialog.class);
                    startActivityForResult(i, REQUEST_LOAD);                 	
                }
                break;
            }
            default:
                break;
        }
    }

	private static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 3;
	// Добавление 1 кнопки в таблицу
	public void addPlusButton () {
		ImageButton imgButton = new ImageButton (this);
		imgButton.setBackgroundResource(R.drawable.gallery_button);
		imgButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  addFile ();
		  }
		});
		
		imgButton.setImageResource(R.drawable.plus); // Установим фоновую картинку
    	// Добавление кнопки в строку таблицы
    	lastRow_.addView(imgButton);
    	// The layout params exist only after addView, so the size is set after the button is added
    	// to the row.
    	imgButton.getLayoutParams().height = rowSize_; // Задали размер кнопки
    	imgButton.getLayoutParams().width = rowSize_;		
	}
	
	// Установка картинки, полученной из файла tiff в кнопку
	public void addTiffToButton (ImageButton imgButton, String filePath) {
		// Откроем Tiff файл с картинкой
        if (TiffDecoder.nativeTiffOpen(filePath) == 0) {
        	// The pixel array must hold at least width × height values, or createBitmap throws.
        	Bitmap b = Bitmap.createBitmap(TiffDecoder.nativeTiffGetBytes(),
                    			TiffDecoder.nativeTiffGetWidth(), TiffDecoder.nativeTiffGetHeight(),
                    			Bitmap.Config.ARGB_8888);
		   // Результат чтения - записать картинку в кнопку imgButton_
	    	imgButton.setImageBitmap(b);
	    	imgButton.setScaleType (ImageView.ScaleType.CENTER_INSIDE);
		}		
	}
	
	public void addImage (String entry, TableRow row) {
		ImageButton imgButton = new ImageButton (this);
		imgButton.setBackgroundResource(R.drawable.gallery_button);
		int index = entry.indexOf(";");
		// Placeholder shown when the entry has no ';' or its preview file is missing.
		imgButton.setImageResource(R.drawable.unc); // Установим фоновую картинку
		if (index != -1) {
			String filePath = entry.substring(index + 1, entry.length());
			// Нужно сделать файл с картинкой для кнопки, сделаем его при добавлении файла в галерею
			// Установка картинки, полученной из файла tiff 
			File f = new File (filePath);
			if (f.exists ()) addTiffToButton (imgButton, filePath);	
		}
		// The full entry is kept because delGalleryFile matches whole lines.
		imgButton.setTag (entry); // Положим в тэг полный путь вместе с превью
		imgButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Найдем путь к файлу модели до символа ';' разделяющего файл CDW и картинку
				String path = (String)(v.getTag());
				int index = path.indexOf(";");
				if (index != -1) path = path.substring(0, path.indexOf(";"));
				File file = new File (path);
				// A missing model only shows a message. The entry stays in the gallery until it is
				// deleted.
				if (file.exists ()) {
					getIntent().putExtra(RESULT_PATH, path);
					setResult(RESULT_OK, getIntent());
					getIntent().putExtra(RESULT_TYPE, "LOCAL");
					finish();
				} else Toast.makeText(Gallery.this, "Файл "+ path + " отсутствует!", Toast.LENGTH_SHORT).show();
			}
		});
		
		imgButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ImageButton button = (ImageButton) v;
				ImageButton filterButton = (ImageButton) findViewById(R.id.filterBtn);
				ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteBtn);
				// Выбираем кнопку 
				if (button == selected_) {
					selected_.setBackgroundResource(R.drawable.gallery_button);
					selected_ = null;
					filterButton.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.GONE);
				}
				else {
					if (selected_ != null) {
						selected_.setBackgroundResource(R.drawable.gallery_button);
					}
					selected_ = button;
					selected_.setBackgroundResource(R.drawable.gallery_button_light);
					filterButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.VISIBLE);
				}
				// Returning true consumes the long click, so the plain click handler does not also
				// open the model.
				return true;
			}
		});		
			
		// Добавление кнопки в строку таблицы
		row.addView(imgButton);
		imgButton.getLayoutParams().height = rowSize_; // Задали размер кнопки
		imgButton.getLayoutParams().width = rowSize_;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.gallery, menu);
			return true;
	}

	// Обработчик завершения работы активити - выбор файла 
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Результат с активити выбора файла с диска
			case REQUEST_LOAD:
				String path = data.getStringExtra(RESULT_PATH);
				String ext = GetFileExt (path);
				// Если файл нужного типа
				if (ext.equalsIgnoreCase("a3d") || ext.equalsIgnoreCase("m3d") || ext.equalsIgnoreCase("cdw")
						|| ext.equalsIgnoreCase("frw") || ext.equalsIgnoreCase("kdw") || ext.equalsIgnoreCase("spw")) {
					// добавим файл к списку просматриваемых и открываем Viewer
					addFile (path);
					getIntent().putExtra(RESULT_PATH, path);
					getIntent().putExtra(RESULT_TYPE, "LOCAL");
					setResult(RESULT_OK, getIntent());
					finish(); // Завершается работа активити			
				}
				break;

			}
		}
	}

	// Добавление файла в галерею и перерисовка
	public void addFile (String fileName) {
		addGalleryFile (fileName);
		refreshGallery (); // Перерисовываем таблицу кнопок
	}		

	// Перерисовка таблицы кнопок
	public void refreshGallery () {
		// The file is reread so that filesList_ and galCount_ match what was just written. The
		// view must already be laid out, or rowSize_ becomes 0.
		readGalleryFile (); // Прочитаем список
		// Убери все кнопки с существующего фрейма
	    ScrollView scrollView = (ScrollView) findViewById(R.id.tableScroll);
	    scrollView.removeAllViews();
		// Определи размер фрейма и в зависимости от режима размести кнопки
		int scrollHeight = scrollView.getHeight();
		int scrollWidth = scrollView.getWidth();
		if (scrollHeight < scrollWidth) {
			colCount_ = 5; // В ряд 5 кнопок
			rowSize_ = scrollWidth / colCount_;
		}
		else {
			colCount_ = 3; // В ряд 3 кнопки
			rowSize_ = scrollWidth / colCount_;
		}
		TableLayout table = new TableLayout(this);
		table.setStretchAllColumns(false);
		table.setShrinkAllColumns(false);

		// Создаем первую строку с кнопками
		TableRow row = new TableRow(this);
		table.addView(row);
		lastRow_ = row;
		addPlusButton (); // Добавили кнопку +
		for (int i=0; i < galCount_; i++) {
			if (lastRow_.getChildCount() >= colCount_) {
				row = new TableRow(this);
				table.addView(row);
				lastRow_ = row;
			}
			String filePath = filesList_.get(i);
			addImage (filePath, lastRow_); // добавили кнопку с картинкой
		}
		scrollView.addView(table);
	}
	
	// Возвращает строку расширения файла без '.'
	public String GetFileExt (String fileName ) {
		// With no '.', lastIndexOf returns −1 and the whole name is returned. For "a.b.cdw" the
		// result is "cdw".
		return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
	}
	
	// Загрузка файла в фоновом режиме с сервера
    class DownLoadTask extends AsyncTask <String, Integer, Integer> {
		protected Integer errNum=0;
		@SuppressWarnings("resource")
		@Override
		protected Integer doInBackground(String... arg0) {
			// 0 means no connection was made, 1 means a connection was made. onPostExecute reports
			// failures from errNum, not from this value.
			int rez=0;
            try
            {
                URL url_m = null; 
                long startTime = 0;
                URLConnection ucon = null;
        		publishProgress(10);
                try {
                    url_m = new URL(arg0[0]);

                    startTime = System.currentTimeMillis();
                    ucon = url_m.openConnection();
                    // A single read may wait 5 s with no data. The connection itself may take up
                    // to 30 s.
                    ucon.setReadTimeout(5000);
                    ucon.setConnectTimeout(30000);
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is, 5*1024);
                    byte[] baf;
                    int current;
                
			        // Every download goes to the same file and overwrites the previous one, but
			        // each successful download still adds a new gallery line.
			        String path = getExternalFilesDir(null).getAbsolutePath() + "/" + "test.cdw";
			        baf = new byte[5*1024];
			        rez = 1; // Соединение установлено, дальше результат остается 1
                    // Сначала проверим хедер файла
                    current = bis.read();
                    int current0 = bis.read();
                    // Only data starting with the bytes 'K','F' is kept. Reading them has consumed
                    // them, so they are written back before the rest.
                    if (current == 'K' && current0 == 'F') {
                    	// Это наш файл
                    	// Допишем "KF" перед тем, как записать файл
                        baf = "KF".getBytes ();
                    }
                    else {
                    	// Error codes: 1 bad header, 2 file not found, 3 unknown host, 4 other
                    	// error. The file of an earlier download is left as it was.
                    	errNum = 1;
                    	bis.close();
                    	return (rez);
                    }
			    	FileOutputStream fos = new FileOutputStream(path); // Файл для сохранения загрузки
                    fos.write(baf, 0, 2);
                    baf  = new byte[5*1024];
                
                    while(true) {
                        current = bis.read(baf);
                        if (current == -1) break;
                        // read may return fewer bytes than the buffer holds, so only current bytes
                        // are written.
                        fos.write(baf, 0, current);
                    }
                    fos.flush();
                    fos.close();
                    bis.close();
    				// Добавить загруженный файл в главный список галереи ----------------------------------------
                    addGalleryFile (path);
                } catch (FileNotFoundException e1) {
                	errNum=2;
                } catch (UnknownHostException e1) {
                	errNum=3;
                } catch (IOException e1) {
                	errNum=4;
                } 
            } catch (Exception e)
            {
            	errNum=4;
            }
            return (rez);
		}

		@Override
		protected void onPostExecute(Integer result) {		
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
			activityManager.getMemoryInfo(mi); 
			long availableMegs = mi.availMem / 1048576L; 
			
			if (errNum != 0) Toast.makeText(getApplicationContext(), String.format("Load file error"), Toast.LENGTH_LONG).show();
		    // Загрузка завершена
			refreshGallery ();
		}
 
		@Override
		protected void onPreExecute() {
		}
 
		@Override
		protected void onCancelled() {
 
		}
 
		@Override
		protected void onProgressUpdate(Integer... values) {
		// Этот метод будет автоматически вызван 
		// после вызова в фоновой задаче publishProgress(int... progress). Теоретически можно обновлять загруженную часть на UI
		}
	}

  }
