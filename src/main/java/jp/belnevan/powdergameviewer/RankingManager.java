/*
 * Keeps one high-score table per stage, in memory, and saves each table to its own app-private
 * file. The constructor builds the tables and loads any saved files at once, so the Context must
 * already be usable. insert keeps a table sorted from highest to lowest score. save writes lines
 * of four comma-separated numbers, which load reads back; failed file access is ignored.
 */
package jp.belnevan.powdergameviewer;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RankingManager {
	public final class RankingData
	{
		/**
		 * Parallel arrays where index i holds rank i for all four values, with rank 0 the highest
		 * score.
		 */
		int score[], time[], level[], combo[];
		
		// コンストラクタ
		public RankingData(int rankNumMax)
		{
			score = new int[rankNumMax];
			time = new int[rankNumMax];
			level = new int[rankNumMax];
			combo = new int[rankNumMax];
			for(int i=0; i<rankNumMax; i++)
				score[i] = time[i] = level[i] = combo[i] = 0;
		}
		
		// ランキングデータセット
		public void set(int rank, int scoreData, int timeData, int levelData, int comboData)
		{
			// An out-of-range rank is silently ignored.
			if(rank >= 0 && rank < score.length)
			{
				score[rank] = scoreData;
				time[rank] = timeData;
				level[rank] = levelData;
				combo[rank] = comboData;
			}
		}

		// ランキングに新たに追加
		public int insert(int scoreData, int timeData, int levelData, int comboData)
		{
			int rank = -1;
			int len = score.length;
			int	rewriteScore = scoreData;
			int rewriteTime = timeData;
			int rewriteLevel = levelData;
			int rewriteCombo = comboData;
			for(int i=0; i<len; i++)
			{
				// The new entry is carried down the table: it replaces the first slot whose score
				// is lower or equal, and the displaced entry is carried on, pushing each later one
				// down until the last falls off. For example, scores [50,30,10] with 30 inserted
				// become [50,30,30]: the new entry takes rank 1, above the equal old one, and 10
				// is dropped.
				if(score[i] <= rewriteScore)
				{
					int tmp = score[i];
					score[i] = rewriteScore;
					rewriteScore = tmp;
					tmp = time[i];
					time[i] = rewriteTime;
					rewriteTime = tmp;
					tmp = level[i];
					level[i] = rewriteLevel;
					rewriteLevel = tmp;
					tmp = combo[i];
					combo[i] = rewriteCombo;
					rewriteCombo = tmp;
					
					// Only the first swap marks the new entry's rank; -1 remains if it scored
					// below every slot.
					if(rank == -1)
						rank = i;
				}
			}
			return rank;
		}
	}

	RankingData data[]; // ステージ数分のランキングデータ
	Context context; // セーブ用にコンテキストを保持

	public RankingManager(Context context, int stageNumMax, int rankNumMax) {
		this.context = context;
		// ランキングデータ初期化
		data = new RankingData[stageNumMax];
		for(int i=0; i<stageNumMax; i++)
			data[i] = new RankingData(rankNumMax);
		// ランキングをロード
		load();
	}

	// ランキングデータ取得
	public int getScore(int stage, int rank)
	{
		int ret = 0;
		if(stage>=0 && stage<data.length)
		{
			if(rank>=0 && rank < data[stage].score.length)
				ret =  data[stage].score[rank];
		}
		return ret;
	}
	// ランキングデータ取得
	public int getTime(int stage, int rank)
	{
		int ret = 0;
		if(stage>=0 && stage<data.length)
		{
			if(rank>=0 && rank < data[stage].time.length)
				ret = data[stage].time[rank];
		}
		return ret;
	}
	// ランキングデータ取得
	public int getLevel(int stage, int rank)
	{
		int ret = 0;
		if(stage>=0 && stage<data.length)
		{
			if(rank>=0 && rank < data[stage].level.length)
				ret = data[stage].level[rank]; 
		}
		return ret;
	}
	// ランキングデータ取得
	public int getCombo(int stage, int rank)
	{
		int ret = 0;
		if(stage>=0 && stage<data.length)
		{
			if(rank>=0 && rank < data[stage].combo.length)
				ret = data[stage].combo[rank]; 
		}
		return ret;
	}

	// ランキングデータセット
	public void set(int stage, int rank, int score, int time, int level, int combo)
	{
		if(stage>=0 && stage<data.length)
			data[stage].set(rank, score, time, level, combo);
	}

	// ランキングに新たに追加
	public int insert(int stage, int score, int time, int level, int combo)
	{
		if(stage>=0 && stage<data.length)
			return data[stage].insert(score, time, level, combo);
		// An invalid stage returns -1, the same as an entry that did not rank.
		return -1;
	}

	// ランキングセーブ
	public void save()
	{
		String filedata;
		for(int i=0; i<data.length; i++)
		{
			filedata = new String();
			String filename = "ranking" + i + ".dat";
			int rankNum = data[i].score.length;
			// データ文字列を作成
			for(int j=0; j<rankNum; j++)
				filedata += data[i].score[j] + "," + data[i].time[j] + "," + data[i].level[j] + "," + data[i].combo[j] + "\n";
			// ファイルに書き込み
			try {
				FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(filedata.getBytes("UTF-8"));
				fos.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {}
		}
	}

	// ランキングロード
	public void load()
	{
		for(int i=0; i<data.length; i++)
		{
			String filename = "ranking" + i + ".dat";
			if(context.getFileStreamPath(filename).exists())
			{
				try {
					FileInputStream fis = context.openFileInput(filename);
					// The available() count is used as the file length, and the file is read in
					// one call.
					byte[] data_byte = new byte[fis.available()];
					fis.read(data_byte);
					fis.close();
					String data_str[] = new String(data_byte).split("\n");

					// 読み込んだデータを解析
					int rankNum = data[i].score.length;
					for(int j=0; j<rankNum; j++)
					{
						// Missing lines leave the existing values, zeros from construction, in
						// place. Lines with fewer than four fields are skipped.
						if(j < data_str.length)
						{
							String strarray[] = data_str[j].split(",");
							if(strarray.length >= 4)
								data[i].set(j,
										Integer.parseInt(strarray[0]), Integer.parseInt(strarray[1]),
										Integer.parseInt(strarray[2]), Integer.parseInt(strarray[3]));
						}
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {}
			}
		}
	}
}
