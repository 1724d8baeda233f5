/*
 * Decides when to show an evaluation prompt from session counters kept in the repository, records
 * the user's choice and posts one-shot state events for the dialog; advanceStage resets those
 * counters after a prompt is shown.
 */
package com.lorsaria.tau.pedometer.gui.dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import data.EvaluationRepository
import livedata.SingleLiveEvent

class EvaluationViewModel(private val repository: EvaluationRepository) : ViewModel() {

    sealed class EvaluationState {
        object Postponed: EvaluationState()
        object NeverAgain: EvaluationState()
        object Rated: EvaluationState()
    }

    private val _state = SingleLiveEvent<EvaluationState>()
    val state: LiveData<EvaluationState> = _state

    fun shouldShowPrompt(sessionKey: Long, duration: Long): Boolean {

        if (duration < 100L) {
            return false
        }

        if (repository.lastSessionKey == sessionKey) {
            return false
        }

        // Sessions counted 0 to 2 are only tallied, so with fresh counters the prompt can appear
        // from the fourth distinct session, until four prompts have been shown.
        val currentSessionCount = repository.sessionCount
        if (currentSessionCount in 0L..2L) {
            repository.lastSessionKey = sessionKey
            repository.sessionCount = currentSessionCount + 1L
            return false
        }

        return repository.getShownCount() < 4
    }

    fun getShownCount(): Int = repository.getShownCount()

    fun onChoice(choice: Int) {
        repository.recordChoice(choice)
        // Every choice is recorded, but only 1, 2, 3 and 5 post a state.
        _state.value = when (choice) {
            1 -> EvaluationState.Rated
            2, 3 -> EvaluationState.Postponed
            5 -> {
                disablePrompt()
                EvaluationState.NeverAgain
            }
            // Other choices are only recorded
            else -> return
        }
    }
    fun advanceStage() {
        repository.setShownCount(getShownCount() + 1)
        repository.lastSessionKey = 0L
        repository.sessionCount = 0L
    }

    fun isFirstPrompt(): Boolean = getShownCount() == 1

    private fun disablePrompt() {
        repository.setPromptDisabled(true)
    }

    fun isPromptDue(): Boolean {
        val promptTime = repository.promptTimestamp
        val now = System.currentTimeMillis()
        // Due only within the 24 hours after promptTimestamp, e.g. stamp 1000 gives 1001 up to
        // 86400999 ms.
        return (promptTime + 1) <= now && now < (promptTime + 24 * 60 * 60 * 1000)
    }

    companion object
}
