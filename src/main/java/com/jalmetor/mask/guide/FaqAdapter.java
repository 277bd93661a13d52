/*
 * Binds each question-and-answer pair to a recycled row view and restores that row's expanded or
 * collapsed look from the ListView's checked state. A ViewHolder is stored as the row's tag when
 * the view is first inflated. It caches the question, answer, answer container and expand icon, so
 * both getView and the activity's click handler reach them without further lookups.
 */
package com.jalmetor.mask.guide;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.mask.R;

import java.util.List;

public class FaqAdapter extends ArrayAdapter<Pair<CharSequence, CharSequence>> {

  public FaqAdapter(Context context, List<Pair<CharSequence, CharSequence>> objects) {
    // Resource id 0 is passed because getView inflates faq_list_item itself.
    super(context, 0, objects);
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // Only new rows are inflated and tagged; recycled rows already carry their holder.
    if (view == null) {
      view = View.inflate(getContext(), R.layout.faq_list_item, null);
      view.setTag(new ViewHolder((TextView) view.findViewById(R.id.question),
          view.findViewById(R.id.bttn_expand),
          view.findViewById(R.id.answer_container),
          (TextView) view.findViewById(R.id.answer)));
    }
    // Assumes the parent is a ListView; any other parent throws ClassCastException.
    ListView adapterView = (ListView) parent;
    FaqAdapter.ViewHolder viewHolder = (FaqAdapter.ViewHolder) view.getTag();
    Pair<CharSequence, CharSequence> item = getItem(position);
    viewHolder.mQuestion.setText(item.first);
    viewHolder.mAnswer.setText(item.second);
    // Both rotation and visibility are reset on every bind, so a recycled view never shows another
    // row's expanded state.
    viewHolder.mExpandIcon.setRotation((adapterView.isItemChecked(position)? -180 : 0));
    viewHolder.mAnswerContainer.setVisibility((adapterView.isItemChecked(position)? View.VISIBLE : View.GONE));
    return view;
  }


  protected static class ViewHolder {
    TextView mQuestion;
    View mExpandIcon;
    View mAnswerContainer;
    TextView mAnswer;


    ViewHolder(TextView question, View expandIcon, View answerContainer, TextView answer) {
      mQuestion = question;
      mExpandIcon = expandIcon;
      mAnswerContainer = answerContainer;
      mAnswer = answer;
    }
  }
}
