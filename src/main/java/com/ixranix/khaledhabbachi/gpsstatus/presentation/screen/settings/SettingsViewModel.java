/*
 * Holds the settings screen's state and applies user actions to it. Two MutableStateFlows back it:
 * savedState, combined with LoadSettingsTask into the settings flow, and editedState, exposed
 * read-only as uiState and rewritten by handleAction. handleAction picks a branch by action type
 * and replaces editedState through a compareAndSet retry loop around SettingsState.copy, with
 * nested OptionSettings or SettingsGroup copies where needed. Some branches then call
 * persistSettings, which launches PersistSettingsTask. DiscardChanges copies savedState back into
 * editedState and SaveChanges launches SaveChangesTask; both also hide the save dialog held in a
 * MutableState.
 */
package com.ixranix.khaledhabbachi.gpsstatus.presentation.screen.settings;

import flows.CombineFlow;

import model.OptionSettings;
import model.SettingsGroup;

import compose.StateOptions;
import compose.StateFlows;
import compose.MutableState;

import settings.DiscardChanges;
import settings.LoadSettingsTask;
import settings.PersistSettingsTask;
import settings.PreferencesDataStore;
import settings.SaveChanges;
import settings.SaveChangesTask;
import settings.SelectPermissionOption;
import settings.SelectValue;
import settings.SetChoice;
import settings.SetDetail;
import settings.SetDialogState;
import settings.SetGroupExtra;
import settings.SetGroupPrimary;
import settings.SetGroupSecondary;
import settings.SetGroupTertiary;
import settings.SetLocalSwitch;
import settings.SetOptionActive;
import settings.SetOptionChoice;
import settings.SetOptionCount;
import settings.SetOptionEnabled;
import settings.SetOptionExtra;
import settings.SetOptionItem;
import settings.SetOptionItems;
import settings.SetOptionValues;
import settings.SetOptionVisible;
import settings.SetPreference;
import settings.SetSavedSwitch;
import settings.SetSwitch;
import settings.SettingsAction;
import settings.SettingsState;
import settings.ShowSaveDialog;
import settings.ToggleEntry;

import permission.PermissionDialogState;

import pair.ValuePair;

import collections.Iterables;

import lang.UnmatchedBranchException;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import java.util.ArrayList;

import coroutines.CoroutineBuilders;

import flow.StateFlow;
import flow.FlowUtils;
import flow.MutableStateFlow;
import flow.SharingPolicy;

/**
 * Work launched here runs in the androidx viewModelScope, so it is cancelled when the view model
 * is cleared.
 */
public final class SettingsViewModel extends ViewModel {
    /**
     * Store supplied by the creator and never read inside this class; the tasks built here receive
     * the whole view model instead.
     */
    public final PreferencesDataStore preferencesDataStore;
    /**
     * Starts at HideDialog; a SetDialogState action replaces it unless it currently holds
     * FirstRequestPermission.
     */
    public final MutableState permissionDialogState;
    /**
     * False at start; ShowSaveDialog sets it true, while DiscardChanges and SaveChanges set it
     * back to false.
     */
    public final MutableState saveDialogVisible;
    /**
     * Snapshot that DiscardChanges restores; within this class only the SetPreference branch
     * writes it.
     */
    public final MutableStateFlow savedState;
    /**
     * Combined flow of loaded settings and savedState, shared in viewModelScope with
     * SharingPolicy.whileSubscribed(2).
     */
    public final StateFlow settings;
    /**
     * Working copy that the screen edits; it can drift away from savedState until a save or
     * discard.
     */
    public final MutableStateFlow editedState;
    /**
     * Read-only view of editedState, so callers can only change it by going through handleAction.
     */
    public final StateFlow uiState;

    public SettingsViewModel(PreferencesDataStore preferencesDataStore) {
        this.preferencesDataStore = preferencesDataStore;
        this.permissionDialogState = StateFlows.mutableStateOf(PermissionDialogState.HideDialog, StateOptions.INSTANCE);
        this.saveDialogVisible = StateFlows.mutableStateOf(Boolean.FALSE, StateOptions.INSTANCE);
        this.savedState = FlowUtils.mutableState(new SettingsState());
        // Read-only wrapper, so the combine input cannot write back into savedState.
        StateFlow savedStateFlow = new StateFlow(this.savedState);
        // Until the combined flow emits, subscribers see the empty SettingsState passed as the
        // initial value.
        this.settings = FlowUtils.stateIn(new CombineFlow(new LoadSettingsTask(this, null), savedStateFlow), ViewModelKt.getViewModelScope(this), SharingPolicy.whileSubscribed(2), new SettingsState());
        this.editedState = FlowUtils.mutableState(new SettingsState());
        this.uiState = new StateFlow(this.editedState);
    }

    /**
     * Dispatches on the action's runtime type, and the first matching instanceof wins. Each copy
     * is rebuilt from the freshly read state on every retry, so a concurrent write is never lost
     * to a stale snapshot. Only the branches that call persistSettings save anything right away;
     * the others change editedState alone and wait for SaveChanges.
     */
    public final void handleAction(SettingsAction action) {
        MutableStateFlow mutableStateFlow = this.editedState;
        // Each update retries compareAndSet until it is applied on top of the latest state.
        if (action instanceof SelectValue) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, ((SelectValue) action).value, false, false, false, null, null, null, null, null, null, null, 4094)));
            // Unlike SetSwitch and SetLocalSwitch, a SelectValue change is persisted at once.
            persistSettings();
        } else if (action instanceof SetSwitch) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, ((SetSwitch) action).value, false, false, null, null, null, null, null, null, null, 4093)));
        } else if (action instanceof SetLocalSwitch) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, ((SetLocalSwitch) action).value, null, null, null, null, null, null, null, 4079)));
        } else if (action instanceof SetOptionChoice) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                    OptionSettings.copy(state.optionSettings, false, false, ((SetOptionChoice) action).value, 0, null, false, null, null, null, 507), null, 3071)));
        } else if (action instanceof SetOptionVisible) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                    OptionSettings.copy(state.optionSettings, false, false, null, 0, null, ((SetOptionVisible) action).value, null, null, null, 479), null, 3071)));
        } else if (action instanceof SetOptionValues) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                    OptionSettings.copy(state.optionSettings, false, false, null, 0, ((SetOptionValues) action).value, false, null, null, null, 495), null, 3071)));
        } else if (action instanceof SetOptionItem) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                    OptionSettings.copy(state.optionSettings, false, false, null, 0, null, false, ((SetOptionItem) action).value, null, null, 447), null, 3071)));
        } else if (action instanceof SetOptionEnabled) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                    OptionSettings.copy(state.optionSettings, ((SetOptionEnabled) action).value, false, null, 0, null, false, null, null, null, 510), null, 3071)));
        } else if (action instanceof SetOptionItems) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                    OptionSettings.copy(state.optionSettings, false, false, null, 0, null, false, null, ((SetOptionItems) action).value, null, 383), null, 3071)));
        } else if (action instanceof SetOptionExtra) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                    OptionSettings.copy(state.optionSettings, false, false, null, 0, null, false, null, null, ((SetOptionExtra) action).value, 255), null, 3071)));
        } else if (action instanceof SelectPermissionOption) {
            // The persist flag on the action decides whether this change is saved now or only kept
            // in editedState.
            SelectPermissionOption selection = (SelectPermissionOption) action;
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, selection.value, null, null, null, null, null, null, 4063)));
            if (selection.persist) {
                persistSettings();
            }
        } else if (action instanceof SetGroupPrimary) {
            SetGroupPrimary change = (SetGroupPrimary) action;
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null,
                    SettingsGroup.copy(state.groupSettings, change.value, null, null, null, 14), null, null, 3583)));
            if (change.persist) {
                persistSettings();
            }
        } else if (action instanceof SetGroupTertiary) {
            SetGroupTertiary change = (SetGroupTertiary) action;
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null,
                    SettingsGroup.copy(state.groupSettings, null, null, change.value, null, 11), null, null, 3583)));
            if (change.persist) {
                persistSettings();
            }
        } else if (action instanceof SetGroupSecondary) {
            SetGroupSecondary change = (SetGroupSecondary) action;
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null,
                    SettingsGroup.copy(state.groupSettings, null, change.value, null, null, 13), null, null, 3583)));
            if (change.persist) {
                persistSettings();
            }
        } else if (action instanceof SetGroupExtra) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null,
                    SettingsGroup.copy(state.groupSettings, null, null, null, ((SetGroupExtra) action).value, 7), null, null, 3583)));
            persistSettings();
        } else if (action instanceof ToggleEntry) {
            SettingsState state;
            // The list is rebuilt inside the loop, so after a failed compareAndSet it starts again
            // from the new state's toggles and not from a stale list.
            ArrayList list;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
                Iterable toggles = state.toggles;
                // The initial capacity comes from Iterables.sizeOrDefault, with 10 as its
                // fallback.
                list = new ArrayList<>(Iterables.sizeOrDefault(toggles, 10));
                for (ValuePair pair : (Iterable<ValuePair>) toggles) {
                    ToggleEntry toggle = (ToggleEntry) action;
                    // Only the entry whose key matches the action gets the new flag.
                    if (pair.first == toggle.key) {
                        // The key check uses == on pair.first, which is reference comparison, not
                        // equals. Example: toggles [(a,true),(b,false)] and an action with key b
                        // and enabled true give [(a,true),(b,true)].
                        Boolean enabled = toggle.enabled;
                        pair = new ValuePair<>(pair.first, enabled);
                    }
                    // Unmatched pairs are added unchanged, so the order and length of the list are
                    // kept.
                    list.add(pair);
                }
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, null, null, null, list, 2047)));
        } else if (action instanceof SetDialogState) {
            MutableState dialogState = this.permissionDialogState;
            // While the first permission request is showing, the action's dialogState is ignored.
            // editedState is copied without any value from the action, a save is launched, and the
            // dialog value stays FirstRequestPermission.
            if (dialogState.getValue() == PermissionDialogState.FirstRequestPermission) {
                SettingsState state;
                do {
                    state = (SettingsState) mutableStateFlow.getValue();
                } while (!mutableStateFlow.compareAndSet(state,
                        SettingsState.copy(state, null, false, false, false, null, null, null, null, null, null, null, 4087)));
                persistSettings();
            } else {
                // In any other dialog state, the requested state is stored as given, HideDialog
                // included.
                dialogState.setValue(((SetDialogState) action).dialogState);
            }
        } else if (action instanceof SetChoice) {
            SettingsState state;
            do {
                state = (SettingsState) mutableStateFlow.getValue();
            } while (!mutableStateFlow.compareAndSet(state,
                    SettingsState.copy(state, null, false, false, false, null, null, null, ((SetChoice) action).value, null, null, null, 3839)));
        } else {
            // DiscardChanges and SaveChanges are matched with equals against their INSTANCE
            // singletons, while the other remaining actions use instanceof.
            boolean discard = action.equals(DiscardChanges.INSTANCE);
            MutableStateFlow savedState = this.savedState;
            MutableState mutableState = this.saveDialogVisible;
            if (discard) {
                Object current;
                do {
                    // The current value is read only so that compareAndSet can swap it;
                    // editedState is replaced by savedState as a whole, with no merge.
                    current = mutableStateFlow.getValue();
                } while (!mutableStateFlow.compareAndSet(current, (SettingsState) savedState.getValue()));
                mutableState.setValue(Boolean.FALSE);
            } else if (action.equals(SaveChanges.INSTANCE)) {
                // The save runs asynchronously, and the dialog is hidden at once without waiting
                // for SaveChangesTask to finish.
                CoroutineBuilders.launch(ViewModelKt.getViewModelScope(this), null, 0, new SaveChangesTask(this, null), 3);
                mutableState.setValue(Boolean.FALSE);
            } else if (action instanceof ShowSaveDialog) {
                mutableState.setValue(Boolean.TRUE);
            } else if (action instanceof SetPreference) {
                // SetPreference writes the value into both editedState and savedState, so a later
                // DiscardChanges keeps it instead of reverting it.
                SetPreference change = (SetPreference) action;
                SettingsState state;
                do {
                    state = (SettingsState) mutableStateFlow.getValue();
                } while (!mutableStateFlow.compareAndSet(state,
                        SettingsState.copy(state, null, false, false, false, null, null, change.value, null, null, null, null, 3967)));
                SettingsState saved;
                // This is a separate retry loop on savedState, so the two flows are updated one
                // after the other and not as a single atomic step.
                do {
                    saved = (SettingsState) savedState.getValue();
                } while (!savedState.compareAndSet(saved,
                        SettingsState.copy(saved, null, false, false, false, null, null, change.value, null, null, null, null, 3967)));
            } else if (action instanceof SetDetail) {
                // SetDetail changes editedState only and triggers no save.
                SettingsState state;
                do {
                    state = (SettingsState) mutableStateFlow.getValue();
                } while (!mutableStateFlow.compareAndSet(state,
                        SettingsState.copy(state, null, false, false, false, null, ((SetDetail) action).value, null, null, null, null, null, 4031)));
            } else if (action instanceof SetSavedSwitch) {
                SettingsState state;
                do {
                    state = (SettingsState) mutableStateFlow.getValue();
                } while (!mutableStateFlow.compareAndSet(state,
                        SettingsState.copy(state, null, false, ((SetSavedSwitch) action).value, false, null, null, null, null, null, null, null, 4091)));
                // SetSavedSwitch persists right away, unlike the other two switch actions.
                persistSettings();
            } else if (action instanceof SetOptionCount) {
                // SetOptionCount passes its value in the numeric slot of OptionSettings.copy, and
                // nothing is persisted.
                SettingsState state;
                do {
                    state = (SettingsState) mutableStateFlow.getValue();
                } while (!mutableStateFlow.compareAndSet(state,
                        SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                        OptionSettings.copy(state.optionSettings, false, false, null, ((SetOptionCount) action).value, null, false, null, null, null, 503), null, 3071)));
            } else {
                // SetOptionActive is the last type checked; any action that reaches this point
                // without matching it throws UnmatchedBranchException.
                if (!(action instanceof SetOptionActive)) {
                    throw new UnmatchedBranchException();
                }
                SettingsState state;
                do {
                    state = (SettingsState) mutableStateFlow.getValue();
                } while (!mutableStateFlow.compareAndSet(state,
                        SettingsState.copy(state, null, false, false, false, null, null, null, null, null,
                        OptionSettings.copy(state.optionSettings, false, ((SetOptionActive) action).value, null, 0, null, false, null, null, null, 509), null,
                        3071)));
            }
        }
    }

    /**
     * Fire-and-forget save: each call launches a new PersistSettingsTask and returns without
     * waiting, so several calls in a row start several tasks.
     */
    public final void persistSettings() {
        CoroutineBuilders.launch(ViewModelKt.getViewModelScope(this), null, 0, new PersistSettingsTask(this, null), 3);
    }
}
