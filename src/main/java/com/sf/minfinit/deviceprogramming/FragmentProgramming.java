/*
 * Base for the device-programming screens: it holds the device handler and the screen type, and
 * builds the matching subclass from a type. On every resume it calls the updateViewData hook.
 * Subclasses override the title, updateViewData and commandResponseReceived; here the last two do
 * nothing.
 */
package com.sf.minfinit.deviceprogramming;

import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import com.sf.minfinit.classes.Devices;
import com.sf.minfinit.classes.Utils;
import com.sf.minfinit.devicecontrol.DeviceHandler;

public class FragmentProgramming extends Fragment {
    protected DeviceHandler deviceHandler;
    LayoutInflater inflater;
    /**
     * Screen type set at construction; getTipo returns it.
     */
    private ProgrammingUtils.ScreenType tipo;


    public FragmentProgramming(DeviceHandler deviceHandler, ProgrammingUtils.ScreenType tipo) {
        this.deviceHandler = deviceHandler;
        this.tipo = tipo;
    }

    /**
     * Maps each screen type to its subclass factory. Any type without a case returns null.
     */
    public static FragmentProgramming newInstance(DeviceHandler deviceHandler, ProgrammingUtils.ScreenType tipo) {
        switch (tipo) {
            case DISPOSITIVOS: return FragmentDispositivos.newInstance(deviceHandler);
            case FUNCIONES_ESPECIALES: return FragmentFuncionesEspeciales.newInstance(deviceHandler);
            case FUNCIONES_GENERALES:  return FragmentFuncionesGenerales.newInstance(deviceHandler);
            case NOMBRES_USUARIOS:  return FragmentNombresUsuarios.newInstance(deviceHandler);
            case NOMBRES_ZONAS:  return FragmentNombresZonas.newInstance(deviceHandler);
            case TIPO_ZONAS:  return  FragmentTipoZonas.newInstance(deviceHandler);
            case NOMBRES_BOTONES_SOS:  return FragmentNombresBotonesSOS.newInstance(deviceHandler);
            case GUARDIAN: return FragmentGuardian.newInstance(deviceHandler);
            case BORRAR: return FragmentBorrar.newInstance(deviceHandler);
            case TEST_COMM: return FragmentTestComm.newInstance(deviceHandler);

            default: return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called after super.onResume, so subclasses refresh their data each time the screen
        // becomes active.
        updateViewData();
    }

    public ProgrammingUtils.ScreenType getTipo() {
        return tipo;
    }

    public String getTitle() {
        return "PROGRAMACIÓN";
    }

    protected void playSound(final int resource) {
        Utils.playSound(getActivity(), resource);
    }

    /**
     * Hook for a device reply; does nothing unless a subclass overrides it.
     */
    public void commandResponseReceived(String mensaje, String valor, Devices.CommandResult errorCode) {

    }

    /**
     * Hook run on each resume; does nothing unless a subclass overrides it.
     */
    public void updateViewData() {

    }

}
