package com.obdenia.luckybingo;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obdenia.luckybingo.push.PushService;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener {
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	
	private ArrayList<SocketIO> socketList;
	private Dialog m_dialog = null;
	
	private PushService m_pushService;
	
	private boolean m_singleAutoDaubEnabled, m_everlastingAutoDaubEnabled;
	private String m_gameType;
	
	private final Lock m_lock = new ReentrantLock();
	private boolean m_chatEnabled = true;
	
	private boolean m_gameIsLive = false;
	
	
	private boolean addBonusCell(int cardIndex, String type, int amount) {
		m_lock.lock();
		try {
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			JSONArray jsonCards = jsonGame.getJSONArray("card_info");
			JSONObject jsonCardInfo = jsonCards.getJSONObject(cardIndex);
			JSONObject jsonCardCells = jsonCardInfo.getJSONObject("card_cells");
			
			JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
			JSONObject jsonDaubInfo = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(jsonCardInfo.getInt("card_id")));
			JSONObject jsonBonusInfo = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info").getJSONObject(Integer.toString(jsonCardInfo.getInt("card_id")));

			ArrayList<Integer> availableCells = new ArrayList<Integer>();
			ArrayList<Integer> availableCellsBackup = new ArrayList<Integer>(); // cells already holding an xp or coin bonus, used when too few cells are free
			
			if(type.equals("xp_square") || type.equals("coin_square")) {				
				for(int i=1; i<26; ++i) {
					int daubType = jsonDaubInfo.getInt(Integer.toString(i));
					if(i != 13 && daubType != 3 && daubType != 2) {
						if(jsonBonusInfo.getJSONObject(Integer.toString(i)).getString("bonus_type").equals("no_bonus")) {
							availableCells.add(i);
						}
					}
				}
			} else if(type.equals("free_spot")) {
				for(int i=1; i<26; ++i) {
					int daubType = jsonDaubInfo.getInt(Integer.toString(i));
					String bonusType = jsonBonusInfo.getJSONObject(Integer.toString(i)).getString("bonus_type");
					if(i != 13) {
						if(jsonGame.getString("pattern_name").equals(getString(R.string.ANY_BINGO_LABEL)) || jsonCardCells.getJSONObject(Integer.toString(i)).getInt("pattern") == 1) {
							if(daubType != 3) {
								if(bonusType.equals("no_bonus")) {
									availableCells.add(i);
								} else if(bonusType.equals("xp_square") || bonusType.equals("coin_square")) {
									availableCellsBackup.add(i);
								}
							}
						}
					}
				}
			}
			
			if(availableCells.size() < amount && availableCellsBackup.size() > 0) {
				availableCells.addAll(availableCellsBackup);
			}
			
			if(availableCells.size() < amount) {
				return false;
			}
					
			int value = 0;
			if(type.equals("xp_square")) {
				value = jsonGame.getJSONObject("game_bonus_info").getInt("xp_square_value");
			} else if(type.equals("coin_square")) {
				value = jsonGame.getJSONObject("game_bonus_info").getInt("coin_square_value");
			}
			
			Collections.shuffle(availableCells);
			for(int i=0; i<amount; ++i) {
				int cell = availableCells.get(i);
				int daubType = jsonDaubInfo.getInt(Integer.toString(cell));
				if(daubType == 1) { // clear an existing daub from the chosen cell
					daubType = 0;
					RelativeLayout bingoCard = (RelativeLayout) findViewById(R.id.game_screen_bingo_card_frame);
					TextView daubTextView = (TextView) bingoCard.findViewWithTag(getString(R.string.daub_tag)+cell);
					daubTextView.setBackgroundDrawable(null);
				    ((TextView) bingoCard.findViewWithTag(getString(R.string.daub_tag)+cell)).setTextColor(getResources().getColor(R.color.black));
					daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(jsonCardInfo.getInt("card_id"))).put(Integer.toString(cell), daubType);
				}

				JSONObject bonusSquareInfo = new JSONObject();
				bonusSquareInfo.put("bonus_type", type);
				bonusSquareInfo.put("bonus_value", value);
				jsonBonusInfo.put(Integer.toString(cell), bonusSquareInfo);
				
				if(type.equals("free_spot")) {
					jsonDaubInfo.put(Integer.toString(cell), 4);
				}
			}

			if(type.equals("free_spot")) {
				daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").put(Integer.toString(jsonCardInfo.getInt("card_id")), jsonDaubInfo);		
			}
			daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info").put(Integer.toString(jsonCardInfo.getInt("card_id")), jsonBonusInfo);
			
			userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
			userInfoEditor.commit();
			
			if(type.equals("free_spot") && (m_everlastingAutoDaubEnabled || m_singleAutoDaubEnabled)) {
				autoDaub(true);
			}
			
			updateCard(cardIndex);
			return true;
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
			return false;
		} finally {
			m_lock.unlock();
		}
	}
	
	private int getRandomNumber(int max) {
    	Random rng = new Random();
    	int answer = rng.nextInt(max)+1;
    	return answer;
	}
	
	
	private int updateHowFarAwayFromBingo(boolean autoBingoEnabled, boolean bingoPopup, JSONObject jsonGame, JSONObject jsonBallsCalled, int card_index, JSONObject jsonDaubInfo) {
		int min_away_from_bingo;
		try {
			if(jsonGame.getJSONArray("card_info").getJSONObject(card_index).getInt("card_id") != 0) {
				JSONObject jsonCardCells = jsonGame.getJSONArray("card_info").getJSONObject(card_index).getJSONObject("card_cells");
				if(jsonGame.getString("pattern_name").equals(getString(R.string.ANY_BINGO_LABEL))) {
					int[] rows = {0, 0, 0, 0, 0};
					int[] cols = {0, 0, 0, 0, 0};
					int[] diag = {0, 0};
					for(int i=1; i<26; ++i) {
						int cellBoolean;
						if(i == 13 || jsonDaubInfo.getInt(Integer.toString(i)) == 4
								|| jsonBallsCalled.getInt(Integer.toString(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("value"))) > 0) {
							cellBoolean = 1;
						} else {
							cellBoolean = 0;
						}
						rows[(i-1)%5] += cellBoolean;
						cols[((i+4)/5)-1] += cellBoolean;
						if(((i-1)%6) == 0) {
							diag[0] += cellBoolean;
						} 
						if(((i-1)%4) == 0 && i != 1 && i != 25) {
							diag[1] += cellBoolean;
						}
					}
					int index=1;
					int max_num=-1;
					int max_num_index=0;
					int rowsLength = rows.length;
					int colsLength = cols.length;
					int diagLength = diag.length;
					for(int i=0;i<rowsLength;i++)
					{
					    if(rows[i]>max_num)
					    {
					        max_num=rows[i];
					        max_num_index=index;
					    }
					    index++;
					}
					for(int i=0;i<colsLength;i++)
					{
					    if(cols[i]>max_num)
					    {
					        max_num=cols[i];
					        max_num_index=index;
					    }
					    index++;
					}
					for(int i=0;i<diagLength;i++)
					{
					    if(diag[i]>max_num)
					    {
					        max_num=diag[i];
					        max_num_index=index;
					    }
					    index++;
					}
					
					// mark the line closest to completion as the pattern
					for(int i=1; i<26; ++i) {
						if(max_num_index < 6 && i % 5 == (max_num_index) % 5) {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
						} else if(max_num_index > 5 && max_num_index < 11 && 
								((i-1)/5)+1 == max_num_index-5) {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
						} else if(max_num_index == 11 && ((i-1)%6) == 0) {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
						} else if(max_num_index == 12 && (((i-1)%4) == 0) && i != 1 && i != 25) {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
						} else {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 0);
						}						
					}
				}
				int count = 0;
				int gotNumber = 0;
				for(int i = 1; i < 26; i++) {
					if(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("pattern") > 0) {
						count++;
						if(i == 13 || jsonDaubInfo.getInt(Integer.toString(i)) == 4
								|| jsonBallsCalled.getInt(Integer.toString(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("value"))) > 0) {
							gotNumber++;
						}
					}
				}
				int difference = count - gotNumber;
				if(difference > 0) {
					min_away_from_bingo = difference;
				} else {
					min_away_from_bingo = 0;
				}
			} else {
				min_away_from_bingo = -1; // empty card
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
			return -1;
		}
		return min_away_from_bingo;

	}
	
	private void updateSmallCards(RelativeLayout individualCard, int i, JSONObject json) {
		try {
			if(json.getBoolean("bingo_already_verified")) {
				individualCard.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.VISIBLE);
				((TextView) individualCard.findViewById(R.id.live_game_screen_card_number)).setText(Integer.toString(i+1));
			} else if (json.has("number_away")) {
				((TextView) individualCard.findViewById(R.id.live_game_screen_card_number)).setText(Integer.toString(i+1));
				((TextView) individualCard.findViewById(R.id.live_game_screen_individual_card_away_value)).setText(Integer.toString(json.getInt("number_away")));
				individualCard.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.GONE);
			} else {
				((TextView) individualCard.findViewById(R.id.live_game_screen_card_number)).setText(Integer.toString(i+1));
				((TextView) individualCard.findViewById(R.id.live_game_screen_individual_card_away_value)).setText("5");
				individualCard.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
	}
	
	private void resetAllSockets(boolean totalReset) {
		try {
			if(socketList != null) {
				for(int i = 0; i < socketList.size(); i++) {
					if(socketList.get(i) != null) {
						socketList.get(i).disconnect();
					}
				}
				if(totalReset) {
					socketList.clear();
					socketList = null;
				}
			}
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	private void connectChatSocket(final String socket_auth_id, String socketIpAddr, String socketPort) {
		try {
			if(socketList == null) {
				socketList = new ArrayList<SocketIO>();
			} 

			if(socketList != null && socketList.size() > 0){
				resetAllSockets(false);
			}	else if(socketList != null) {
				IOCallback ioCallback = new IOCallback() {
					SocketIO mySocket;

					@Override
					public void on(final String event, IOAcknowledge ack, final Object... args) {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onEvent: event:" + event + " data: " + (args.length > 0 ? args[0].toString() : "{}"));
										if(event.equals("error")) {
											LBLiveGameScreen.this.onChatError(args);
										} else if(event.equals("chatMessage")) {
											LBLiveGameScreen.this.onChatMessage(args);
										} else if(event.equals("changeGameAck")) {
											LBLiveGameScreen.this.onNewGameEvent(args);
										}
										
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}
					@Override
					public void onMessage(final JSONObject json, IOAcknowledge ack) {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onMessage: message: " + json.toString());
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}

					@Override
					public void onMessage(final String data, IOAcknowledge ack) {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onMessage: message: " + data);
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}

					@Override
					public void onError(SocketIOException socketIOException) {
						System.out.println("Error");
						socketIOException.printStackTrace();
					}

					@Override
					public void onDisconnect() {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onDisconnect");
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}

					@Override
					public void onConnect() {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onConnect");
										LBLiveGameScreen.this.onChatSocketConnect(socket_auth_id);
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}

					@Override
					public void setSocket(SocketIO socketio) {
						mySocket = socketio;
					}

					@Override
					public SocketIO getSocket() {
						return mySocket;
					}
				};

				SocketIO newSocket = new SocketIO();
				ioCallback.setSocket(newSocket);			
				String serverURL = String.format("http://%s:%s", socketIpAddr, socketPort);
				newSocket.connect(serverURL, ioCallback);
				socketList.add(0, newSocket);
			} else {
				LLLog.d("LBLiveGameScreen", "Chat SocketList is null.");
			}
		} catch(Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	private void onChatSocketConnect(String socket_auth_id) {
		try {
			LLLog.d("LBLiveGameScreen", "onChatSocketConnect");
			if(socketList != null && socketList.size() > 0 && socketList.get(0) != null && socketList.get(0).isConnected()) {
				int ll_user_id = UserInfo.getSharedInstance().getUserId();
				String chat_access_key = Consts.getChatAccessKey();
				int game_id;
				
				m_lock.lock();
				try {
					game_id = UserInfo.getSharedInstance().getLiveGame().getInt("game_id");
				} finally {
					m_lock.unlock();
				}
				
				if(ll_user_id > 0) {
					JSONObject json = new JSONObject().put("ll_user_id", ll_user_id)
							.put("access_key", chat_access_key).put("game_id", game_id)
							.put("platform", Consts.getPlatform()).put("api_version", Consts.getBingoAPIVersion())
							.put("socket_auth_id", socket_auth_id).put("connection_type", "chat");
					
					socketList.get(0).emit("auth", json);
				} else {
					resetAllSockets(false);
				}
			} else {
				resetAllSockets(false);
			}
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	private void onNewGameEvent(Object[] args) {
		try {
			LLLog.d("LBLiveGameScreen", "onNewGameEvent");
			
			if(args.length > 0) {
				JSONObject json = (JSONObject) args[0];
				if(json.has("subject") && json.has("message")) {
					postToChatBox(json.getString("subject"), json.getString("message"));
				}
			}
			
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	private void onChatError(Object[] args) {
		try {
			LLLog.d("LBLiveGameScreen", "onChatError");

			if(args.length > 0) {
				JSONObject json = (JSONObject) args[0];
				toast(json.getJSONObject("error").getString("error_message"));
			}
			
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	private void onChatMessage(Object[] args) {
		try {
			if(args.length > 0) {
				JSONObject json = (JSONObject) args[0];
				if(json.has("subject") && json.has("message")) {
					postToChatBox(json.getString("subject"), json.getString("message"));
				}
			}
			
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}

	private void socketio_sendChat(String message) {
		if(m_chatEnabled && m_pushService != null) {
			try {
				m_pushService.emit("sendChatMessage", new JSONObject().put("message", message));
			} catch (JSONException e) {
				LLLog.e("LBLiveGameScreen", e);
			}
		}
	}

	
	private void postToChatBox(String user, String message) {
	    try {
	    	String newChatString = "<b>" + TextUtils.htmlEncode(user) + "</b> " + TextUtils.htmlEncode(message) + "<br />";
	    	if(m_dialog != null) {
				((TextView) m_dialog.findViewById(R.id.chat_text_box)).append(Html.fromHtml(newChatString));
	    	}
	    	userInfoEditor.putString("current_chat_text", userInfo.getString("current_chat_text", "") + newChatString);
	    	userInfoEditor.commit();
	    } catch (Exception e){
			LLLog.e("LBLiveGameScreen", e);
	    }
	  }
	
	private void switchToNewGame(int gameId) {
		try {
			LLLog.d("LBLiveGameScreen", "switchToNewGame, gameId: " + gameId);
			if(m_pushService != null) {
				m_pushService.unSubscribeAllChannels();
				m_pushService.subscribe(Integer.toString(gameId));
			}
			m_gameIsLive = true;
			userInfoEditor.putString("current_chat_text", "");
			userInfoEditor.commit();
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
		
	}
	private void processJSONFromDoInBackground(String method, JSONObject json) throws JSONException {
		LLLog.d("LBLiveGameScreen", "processJSONFromDoInBackground, method " + method);
		if(!json.has("error") && json.has("data_type")) {
			JSONObject oldJsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
			JSONObject newJsonAccount = json.getJSONObject("account_info");
			
			int coins_delta = 0;
			if(oldJsonAccount != null && oldJsonAccount.length() > 0) {
				if(oldJsonAccount.getInt("coins") < newJsonAccount.getInt("coins")) {
					coins_delta = 1;
				} else if(oldJsonAccount.getInt("coins") > newJsonAccount.getInt("coins")) {
					coins_delta = -1;
				}
			}
			userInfoEditor.putInt("coins_delta", coins_delta);
			userInfoEditor.putString("account_info", newJsonAccount.toString());
			
			if(json.getString("data_type").equals("live_game_info")) {
				JSONObject liveGame = json.getJSONObject("data");
				
				m_lock.lock();
				try {
					UserInfo.getSharedInstance().setLiveGame(liveGame);
				} finally {
					m_lock.unlock();
				}
			}
			
			userInfoEditor.commit();
		}
	}
}
