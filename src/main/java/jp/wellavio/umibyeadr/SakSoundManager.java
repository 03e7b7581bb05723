/*
 * Plays game background music through one MediaPlayer and sound effects through a SoundPool of up
 * to eight streams. PlayBGM starts a track by table index; if that track has a loop point,
 * onCompletion seeks back to it and restarts, so the music loops from that point instead of from
 * the start. PlaySE decodes a command and an effect index from one int and scales volume by
 * master, caller and per-effect values. It keeps stream IDs only for looping effects, so later
 * stop, pause and resume commands can reach them. Pause releases the music player and unloads
 * effects, and Resume reloads them and replays the last requested track. PlaySE returns 0 until
 * LoadSE has run.
 */
package jp.wellavio.umibyeadr;

import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SakSoundManager implements MediaPlayer.OnCompletionListener {
    private Application m_App;
    private Context m_Context;

	/**
	 * One-slot array whose element is the current music player, or null when no track is playing.
	 */
	private MediaPlayer[] m_bgm;
	private float m_fBGMMasterVol;
	private float m_fSEMasterVol;
	/**
	 * Multiplied with m_fBGMMasterVol in UpdateBGMVol, so the fade and the master level can change
	 * independently.
	 */
	private float m_fBGMFadeVol;
	/**
	 * Loop point in ms of the current track; -1 means no completion listener is set and the track
	 * plays once.
	 */
	private int m_iBGMLoopPos;
	/**
	 * m_iBGMPlayIdx is the last index passed to PlayBGM, kept across Pause so Resume can restart
	 * it; -1 means no music.
	 */
	private int m_iBGMPlayIdx,m_iBGMResIdx;
	final int[] BGMResTbl = {
            R.raw.umi3_m1,R.raw.umi3_m2,R.raw.umi3_m3,R.raw.umi3_m4,
			R.raw.umi3_t1,R.raw.umi3_t2,R.raw.umi3_t3,R.raw.umi3_t4,
			R.raw.umis_op,R.raw.umis_ed,R.raw.umis_go,
	};
	/**
	 * Indexed in parallel with BGMResTbl; the final -1 makes the last track play once without
	 * looping.
	 */
	final int[] BGMLoopTbl = {
			19011,11965,9964,10527,16081,8319,14492,3783,20686,4223,-1
	};//ループポイント(msec)

	/**
	 * SoundPool sound IDs in SEResTbl order; null means effects are not loaded, which makes PlaySE
	 * return 0.
	 */
	private int m_iSEResIdx[];
	private final int iSEChanCnt = 8;//最大同時発声数
    /**
     * Holds stream IDs only for looping effects, with 0 meaning no stream to control.
     */
    private int[] m_iSEStreamID;
    private SoundPool m_SESndPool;
	/**
	 * SEVolTbl, SELoopTbl and SEPitchTbl are read with the same index as this table, so all four
	 * must keep the same length of 58 entries.
	 */
	final int[] SEResTbl = {
		R.raw.se_sys_enter,R.raw.se_sys_cancel,R.raw.se_sys_select_lg,R.raw.se_sys_select_sm,//	0.決定　１．キャンセル　２．カーソル移動（横）　３．カーソル移動（縦）
		R.raw.se_get_ruck,R.raw.se_motion_start,R.raw.se_motion_end,R.raw.se_motion_tick_a0,//		4.ラッキー取得　５．図鑑スキャン開始　６．図鑑登録完了　７．モーションA　コマ０
		R.raw.se_motion_tick_a1,R.raw.se_motion_tick_b0,R.raw.se_motion_tick_b1,R.raw.se_splash_sm,//		８．モーションＡ　コマ1　９．モーションＢ　コマ０カク１カク２ループ無し　10.同カク３　11.水しぶきＳ
		R.raw.se_splash_md,R.raw.se_splash_lg,R.raw.se_lure_shoot, R.raw.se_lure_fix_con,//12.水しぶきＭ　13.水しぶきＬ　14.釣り針シュート　15.釣り針着弾　連泊
        R.raw.se_lure_fix_ene,R.raw.se_lure_linebreak,R.raw.se_ply_run_con_l,R.raw.se_ply_ladder_sak,//	16.釣り針着弾　敵　17.釣り針切れ　18.走る　砂浜　19 着水　砂場　手作り
        R.raw.se_piyo,R.raw.se_piyo,R.raw.se_ply_dead_cont,R.raw.se_ply_dead_comp,//	20.ピヨ　21.ピヨ１回　22.死亡　１回録音　23.死亡　複数録音
        R.raw.se_door_open,R.raw.se_door_close,R.raw.se_catch_enemy,R.raw.se_in_enemy,//24.動物ゾーン開く　25動物ゾーン閉じる　26.敵捕まった　27.敵ゾーン入った
        R.raw.se_ene_in,R.raw.se_ene_in,R.raw.se_foot_sw_on,R.raw.se_foot_sw_off,//		28.敵　登場　29.敵倒された　30.スイッチオン　31.スイッチオフ
        R.raw.se_mw_alarm,R.raw.se_mw_door_op,R.raw.se_trampoline_atk2,R.raw.se_trampoline_rel,//32.メカウサギアラーム　33メカウサギドア開く　34.トランポリン　35離す
        R.raw.se_shotgun,R.raw.se_sht_donguri,R.raw.se_jump_otama,R.raw.se_landing_otama,//		36.ショットガン　37.ショットガン　弾３発（旧式）　38.おたまじゃくし　39着地　連泊
        R.raw.se_lay_eggs,R.raw.se_tarai_impact2,R.raw.se_otama_reduce,R.raw.se_kaeru_croak,// 40.卵　連発　41.たらいで潰す　42.おたまじゃくし減る　43.カエルの足が生える
        R.raw.se_ply_run_leaf_l,R.raw.se_ply_run_leaf_r,R.raw.se_sht_donguri,R.raw.se_danball_open,//	44.落ち葉Ｌ　45．落ち葉Ｒ　46.拾い食い　47.団子落とし　開く。単発、速い
        R.raw.se_kaki_impact,R.raw.se_hari_swim,R.raw.se_hari_ready,R.raw.se_hari_fire,//		48.柿落ちる　49.チクワ泳ぎ　50.槍準備　無ループ　51.槍発射
        R.raw.se_ene_out,R.raw.se_sht_donguri,R.raw.se_hari_fix,R.raw.se_lure_fix_steel,//		52.敵ゾーン出る　53.ふみつぶし　54.ハリ固定　55.金釣り針着弾　鋼　連泊
        R.raw.se_danball_open,R.raw.se_cha01//	56.団子落とし　閉じる　単発、遅い 57.餌食べる　短い
	};
	//SEボリュームの基準値
	final float[] SEVolTbl = {
		1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,
		1.0F,0.6F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,0.5F,0.8F,
		1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,0.6F,1.0F,1.0F,
		1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,0.8F,1.0F,
        0.6F,1.0F,0.6F,1.0F,1.0F,1.0F,1.0F,1.0F,0.6F,0.6F,
        1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F,1.0F
	};
	//ループフラグ（同時にループ停止フラグとして使用される）
	final boolean[] SELoopTbl = {
		false,false,false,false,false,false,false,false,false,false,
		false,false,false,false,false,false,false,false,false,false,
        true,false,false,false,false,false,false,false,false,false,
		false,false,false,false,false,false,false,false,false,false,
        false,false,false,false,false,false,false,false,false,false,
        false,false,false,false,false,false,false,false
	};
	//ピッチ補正（SoundPool用）
	final float[] SEPitchTbl = {
		1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F,
		1.0F, 1.5F, 1.5F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F,
		1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F,
		1.0F, 1.0F, 1.0F, 1.4F, 0.8F, 0.8F, 1.5F, 1.0F, 1.0F, 1.0F,
		1.0F, 1.2F, 1.0F, 1.0F, 1.0F, 1.0F, 0.5F, 1.0F, 0.5F, 1.0F,
		1.0F, 1.0F, 2.0F, 1.0F, 0.5F, 1.4F, 0.5F, 1.5F
    };

    public SakSoundManager(Application app,Context context) {
        m_App = app;//アプリケーションコンテキスト
        m_Context = context;

        //SoundPool生成
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)//ゲーム用
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)//コンテンツ種別：音楽
                .build();
        // Caps playback at iSEChanCnt streams at once.
        m_SESndPool = new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .setMaxStreams(iSEChanCnt)
                .build();

		//BGM関連
		m_bgm = new MediaPlayer[1];
		m_fBGMMasterVol = 0.5F;//各種マスター音量
		m_fSEMasterVol = 0.5F;
		m_fBGMFadeVol = 1.0F;
		m_iBGMLoopPos = -1;
		m_iBGMPlayIdx = -1;//現在再生中のBGM
    }

    //SEを読み込む
    public int LoadSE() {
        // Returns 0 when effects are already loaded, so a repeated Resume does not load them
        // twice.
        if (m_iSEResIdx != null) return 0;

        m_iSEResIdx = new int[SEResTbl.length];
        // Loop stream IDs are kept across Pause, so stop commands still reach a resumed loop.
        if (m_iSEStreamID == null) m_iSEStreamID = new int[SEResTbl.length];

        for(int i = 0; i < SEResTbl.length; i++) {
            m_iSEResIdx[i] = m_SESndPool.load(m_Context, SEResTbl[i], 50);
        }

        return 1;
    }

    //SEを解放する
    public void UnloadSE() {
        int i;

        if (m_iSEResIdx == null) return;

        for(i = 0;i < SEResTbl.length;i++) {
            m_SESndPool.unload(m_iSEResIdx[i]);
        }
        // PlaySE ignores every command until LoadSE runs again, while m_iSEStreamID keeps its
        // values.
        m_iSEResIdx = null;
    }

    //アプリが一時停止された時にSoundリソースを解放する
	public void Pause() {
		if (m_bgm[0] != null) {
			m_bgm[0].stop();
			m_bgm[0].release();
			m_bgm[0] = null;
		}
        // Pauses active effect streams before their sounds are unloaded, and Resume's autoResume
        // continues them afterwards.
        m_SESndPool.autoPause();
        UnloadSE();
	}

	//アプリ復帰時にSoundリソースを読み込み、再生状態を復帰させる
	public void Resume() {
        LoadSE();
        m_SESndPool.autoResume();

		// Restarts the track from its beginning, not from where Pause stopped it.
		if (m_iBGMPlayIdx >= 0) PlayBGM(m_iBGMPlayIdx);
	}

	//指定ＩＤのＢＧＭを再生する
	public int PlayBGM(int iIdx) {
		// The current track is always stopped and released first, so a negative index just stops
		// the music and records -1.
		if (m_bgm[0] != null) {
			m_bgm[0].stop();
			m_bgm[0].release();
			m_bgm[0] =null;
		}
		if (iIdx>=0) {
			m_iBGMResIdx = BGMResTbl[iIdx];//リソースIDを取得
			m_iBGMLoopPos = BGMLoopTbl[iIdx];
			m_bgm[0] = MediaPlayer.create(m_App, m_iBGMResIdx);
			m_bgm[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Native looping is off because the loop must restart at m_iBGMLoopPos, not at 0; for
			// example, index 0 restarts at 19011 ms.
			m_bgm[0].setLooping(false);
			// Volume is applied before start so the track does not begin at a default level.
			UpdateBGMVol();
			if (m_iBGMLoopPos >= 0) {
				m_bgm[0].setOnCompletionListener(this);//コンプリートイベント設定、ループ用
			}
			m_bgm[0].start();
		}
		m_iBGMPlayIdx = iIdx;
		return 1;
	}

	//ループコールバック
	public void onCompletion(MediaPlayer player) {
		m_bgm[0].seekTo(m_iBGMLoopPos);
		m_bgm[0].start();
	}

	//BGM音量の設定
	private void UpdateBGMVol() {
		// Master 0.5 and fade 1.0 give 0.5; the product is clamped to the range 0.0 to 1.0 that
		// setVolume expects.
		float fVol = m_fBGMMasterVol * m_fBGMFadeVol;
		if (fVol < 0.0F) fVol = 0.0F;
		if (fVol > 1.0F) fVol = 1.0F;

        if (m_bgm[0] != null) {
            m_bgm[0].setVolume(fVol, fVol);
        }
	}

    //SEを再生する
    public int PlaySE(int iID, float fVol, float fPan, float Pitch) {
        int iIdx;
        boolean bLoop;
        float lVol,rVol,fPitch;
        int iCmd;

        if (m_iSEResIdx == null) return 0;

        //ID分解
        iCmd = iID >> 12;
        iIdx = iID & 0xFFF;
        // An out-of-range index is ignored but still returns 1.
        if (iIdx < 0 || iIdx >= m_iSEResIdx.length) return 1;

        //コマンドごとの処理
        if (iCmd == 1) {//停止
            // Only looping effects store a nonzero stream ID, so stop, pause and resume act only
            // on those.
            if (m_iSEStreamID[iIdx] != 0) {
                m_SESndPool.stop(m_iSEStreamID[iIdx]);
                m_iSEStreamID[iIdx] = 0;
            }
        } else if (iCmd == 2) {//一時停止
            if (m_iSEStreamID[iIdx] != 0) {
                m_SESndPool.pause(m_iSEStreamID[iIdx]);
            }
        } else if (iCmd == 3) {
            if (m_iSEStreamID[iIdx] != 0) {//再開
                m_SESndPool.resume(m_iSEStreamID[iIdx]);
            }
        } else {
            //音量補正（パン -1.0..1.0）
            float fBase = m_fSEMasterVol * fVol * SEVolTbl[iIdx];
            // With base 0.5 and pan -0.5, left is 0.5 and right is 0.25; at pan 0 both sides get
            // the full base.
            if (fPan < 0.0F) {
                lVol = fBase;
                rVol = (fPan + 1.0F) * fBase;
            } else {
                lVol = (1.0F - fPan) * fBase;
                rVol = fBase;
            }
            if (lVol < 0.0F) lVol = 0.0F;
            if (rVol < 0.0F) rVol = 0.0F;
            if (lVol > 1.0F) lVol = 1.0F;
            if (rVol > 1.0F) rVol = 1.0F;
            //ピッチ補正
            fPitch = Pitch * SEPitchTbl[iIdx];
            //ループ
            if (SELoopTbl[iIdx]) {
                bLoop = true;
                // Stops the previous stream of this looping effect before playing it again, so
                // only one copy loops.
                if (m_iSEStreamID[iIdx] != 0) {
                    m_SESndPool.stop(m_iSEStreamID[iIdx]);
                    m_iSEStreamID[iIdx] = 0;
                }
            } else {
                bLoop = false;
            }
            //再生
            int iStreamID = m_SESndPool.play(m_iSEResIdx[iIdx], lVol, rVol, 50, bLoop ? -1 : 0, fPitch);
            // A 0 from play means the sound did not start, so nothing is recorded; one-shot
            // effects are not tracked.
            if (iStreamID != 0 && bLoop) m_iSEStreamID[iIdx] = iStreamID;
        }
        return 1;
    }

	//サウンドパラメータ設定
    public void SetSoundPar(int iCommand,int iSeqNo,float fPar) {
		// Unknown commands are ignored; the SE volume only affects later PlaySE calls, not streams
		// already playing.
		switch(iCommand) {
			case 0x10://bgm全体音量
				m_fBGMMasterVol = fPar;
				UpdateBGMVol();
				break;
			case 0x11://BGM 音量設定
				m_fBGMFadeVol = fPar;
				UpdateBGMVol();
				break;
            case 0x20://SE 音量設定
                m_fSEMasterVol = fPar;
                break;
		}
	}
}
