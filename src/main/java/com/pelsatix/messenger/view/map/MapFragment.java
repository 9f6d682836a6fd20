/*
 * Shows a map centred on a latitude and longitude passed in the arguments, labels that point with
 * a geocoded address, and lets the user pick their current position to send back to a one-to-one
 * or group chat screen. onMapReady places the first marker and calls startLocationUpdates, which
 * checks the fine-location permission and GPS and then builds the request and callback. The
 * my-location button makes the actual request using them. The callback takes one fix, redraws the
 * marker, keeps the fix in lastLocation and unregisters itself. The send menu item hands
 * lastLocation to whichever listener newInstance set, then pops the back stack.
 */
package com.pelsatix.messenger.view.map;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.fragment.muc.MucFragment;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener {

    private static final TaggedLogger LOG = TaggedLogger.forClass(MapFragment.class);

    /**
     * Literal action string for the system location source settings screen, opened from the GPS
     * dialog.
     */
    private static final String LOCATION_SOURCE_SETTINGS_ACTION = "android.settings.LOCATION_SOURCE_SETTINGS";

    /**
     * Argument keys under which both factory methods store the initial coordinates, which
     * onCreateView reads back.
     */
    private static String latitudeKey = "latitude_key";
    private static String longitudeKey = "longitude_key";

    private FusedLocationProviderClient locationClient;

    private LocationCallback locationCallback;

    private LocationRequest locationRequest;

    private GoogleMap map;
    private UiSettings uiSettings;

    /**
     * Most recent fix from the location callback. It stays null until one arrives, and in that
     * case sendLocation passes no location.
     */
    private Location lastLocation;

    /**
     * These start from the arguments and are overwritten by each fix the callback receives.
     */
    private double latitude;
    private double longitude;


    private Geocoder geocoder;
    private List<Address> addresses;
    private LatLng latLng;

    /**
     * At most one of these is set, depending on which newInstance overload created the fragment.
     * They are assigned directly and are not kept in the arguments bundle.
     */
    private TalkFragment locationListener;
    private MucFragment mucLocationListener;

    /**
     * Result of the rationale check at the last permission request. showPermissionDialog reads it
     * later to decide whether a denial should offer the settings screen.
     */
    private boolean shouldShowRationale;

    private ActivityResultLauncher<String> permissionLauncher;

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_checking_location;
    }

    private final int mode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because activity-result launchers must be registered before the
        // fragment is started. A grant retries startLocationUpdates. A denial asks for the
        // settings dialog, which showPermissionDialog suppresses when a rationale was shown for
        // this request.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGrant) {
                if (isGrant) {
                    startLocationUpdates();
                } else {
                    showPermissionDialog(true);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map, menu);
        // The cast to MenuBuilder is what allows icons to show on overflow items.
        MenuBuilder menuBuilder = (MenuBuilder) menu;
        menuBuilder.setOptionalIconsVisible(true);
        MenuItem item = menu.findItem(R.id.sendLocation);
        item.setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        // FusedLocationProviderClient を取得する。
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());

        Bundle bundle = getArguments();
        // getDouble yields 0.0 for a missing key, so a bundle without these keys centres the map
        // at 0,0.
        latitude = bundle.getDouble(latitudeKey);
        longitude = bundle.getDouble(longitudeKey);

        geocoder = new Geocoder(getContext());
        addresses = new ArrayList<>();
        // Google Maps のフラグメントをリソースから参照する。
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // 地図描画準備完了を受け取るリスナーを登録する。
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            default:
                break;
            case android.R.id.home:
                // Back returns to the previous screen without passing a location.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.sendLocation:
                sendLocation();
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the callback so no fixes arrive while paused. Nothing here restarts updates on
        // resume.
        stopLocationUpdates();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Without permission this goes through the rationale flow. Otherwise it requests updates
        // with the request and callback that startLocationUpdates prepared.
        if (!hasLocationPermission()) {
            // カスタムリーズ付きのパーミッション処理をリクエストする。
            requestPermissionWithRationale();
        } else {
            // 位置情報の取得を開始する。
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
        // Returning false lets the map also run its default behaviour of moving the camera to the
        // user's location.
        return false;
    }

    public static MapFragment newInstance(TalkFragment locationListener, double latitude, double longitude) {
        Bundle bundle = new Bundle();
        bundle.putDouble(latitudeKey, latitude);
        bundle.putDouble(longitudeKey, longitude);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(bundle);
        fragment.locationListener = locationListener;
        return fragment;
    }

    public static MapFragment newInstance(MucFragment mucFragment, double latitude, double longitude) {
        Bundle bundle = new Bundle();
        bundle.putDouble(latitudeKey, latitude);
        bundle.putDouble(longitudeKey, longitude);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(bundle);
        fragment.mucLocationListener = mucFragment;
        return fragment;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        // Disables the toolbar that would otherwise appear when a marker is tapped, and clears any
        // map click handler.
        uiSettings = this.map.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);

        this.map.setOnMyLocationButtonClickListener(this);

        this.map.setOnMapClickListener((GoogleMap.OnMapClickListener) null);

        latLng = new LatLng(latitude, longitude);

        // Asks for at most one address. An IOException is only logged, which leaves addresses as
        // the empty list from onCreateView, so the marker gets no title.
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            LOG.error("Failed get addresses", e);
        }

        // The address line is trimmed for the info window by removing the postal mark, the
        // Japanese comma, the country name and the postal code. For example, "日本、〒100-0001 東京都"
        // with country "日本" and postal code "100-0001" becomes " 東京都", keeping the leading space.
        if (addresses != null && addresses.size() != 0) {
            String address = addresses.get(0).getAddressLine(0);
            address = address.replace("〒", "");
            address = address.replace("、", "");
            String countryName = addresses.get(0).getCountryName();
            if (countryName != null) {
                address = address.replace(countryName, "");
            }
            String postalCode = addresses.get(0).getPostalCode();
            if (postalCode != null) {
                address = address.replace(postalCode, "");
            }

            // showInfoWindow makes the title visible without a tap.
            this.map.addMarker(new MarkerOptions().position(latLng).title(address)).showInfoWindow();
        } else {
            this.map.addMarker(new MarkerOptions().position(latLng));
        }

        // Centres the camera without changing the zoom.
        this.map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        // 位置情報の更新を開始する。
        startLocationUpdates();
    }

    private void sendLocation() {
        // The one-to-one listener takes precedence. Each listener gets its flag set even when no
        // fix has arrived yet; in that case only the flag changes before the back stack is popped.
        if (locationListener != null) {
            locationListener.setReadOnly(true);
            if (lastLocation != null) {
                locationListener.setLocation(lastLocation);
            }
        } else if (mucLocationListener != null) {
            mucLocationListener.setActive(true);
            if (lastLocation != null) {
                mucLocationListener.setLocation(lastLocation);
            }
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean hasLocationPermission() {
        // Only fine location counts, so a coarse-only grant is treated as missing.
        if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        return true;
    }

    /**
     * Shows the GPS dialog when the list is null or lacks the GPS provider. It returns false only
     * for a null list, so a list without GPS still lets startLocationUpdates continue.
     */
    private boolean hasGpsProvider(List<String> providerList) {
        if (providerList == null) {
            showGpsNotEffectiveDialog();
            return false;
        }
        if (!providerList.contains(LocationManager.GPS_PROVIDER)) {
            showGpsNotEffectiveDialog();
        }
        return true;
    }

    /**
     * 位置情報の更新を開始する。
     */
    private void startLocationUpdates() {
        // locationClient is set in onCreateView, so a call before the view exists does nothing.
        if (locationClient == null) {
            return;
        }
        // パーミッションの状態を毎回チェックする。
        if (!hasLocationPermission()) {
            // カスタムリーズ付きのパーミッション処理をリクエストする。
            requestPermissionWithRationale();
        } else {
            // 現在地アイコンを有効にする。
            map.setMyLocationEnabled(true);
            // The true argument limits the list to enabled providers, and the empty Criteria lets
            // any enabled provider match.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
            List<String> providerList = locationManager.getProviders(new Criteria(), true);
            if (!hasGpsProvider(providerList)) {
                return;
            }
            // Asks for high-accuracy fixes every 500 ms. Because the callback unregisters after
            // its first result, one fix is used per request.
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(500L)
                    .setFastestInterval(500L);

            // Each fix replaces the marker. map.clear removes the initial marker too, then the
            // same geocode and trimming as in onMapReady rebuild it at the new position.
            locationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        lastLocation = location;
                        map.clear();
                        latLng = new LatLng(latitude, longitude);
                        try {
                            addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        } catch (IOException e) {
                            LOG.error("Failed get addresses", e);
                        }
                        if (addresses != null && addresses.size() != 0) {
                            String address = addresses.get(0).getAddressLine(0);
                            address = address.replace("〒", "");
                            address = address.replace("、", "");
                            String countryName = addresses.get(0).getCountryName();
                            if (countryName != null) {
                                address = address.replace(countryName, "");
                            }
                            String postalCode = addresses.get(0).getPostalCode();
                            if (postalCode != null) {
                                address = address.replace(postalCode, "");
                            }

                            map.addMarker(new MarkerOptions().position(latLng).title(address)).showInfoWindow();
                        } else {
                            map.addMarker(new MarkerOptions().position(latLng));
                        }
                        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    } else {
                        // A result without a location shows an error toast, and the callback is
                        // still unregistered below.
                        ToastUtils.showError(getContext(), R.string.toast_error_operation_repetition);
                    }
                    // 一度取得したら更新を止める。
                    locationClient.removeLocationUpdates(locationCallback);
                }
            };
        }
    }

    /**
     * 位置情報の更新を終了する。
     */
    private void stopLocationUpdates() {
        // Both are checked because the callback exists only after startLocationUpdates has passed
        // the permission and GPS checks.
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void showGpsNotEffectiveDialog() {

        // The dialog is stored in the inherited dialog field. Touching outside does not dismiss
        // it, so the user must choose a button.
        progressDialog = new AlertDialog.Builder(getContext(),
                R.style.ThemeDialogCustom)
                .setTitle(R.string.dialog_title_gps_not_effective)
                .setMessage(R.string.dialog_message_gps_not_effective)
                .setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The repository is flagged before leaving the app for the settings
                            // screen. A device without that screen only logs the failure.
                            getAppContainer().getRepository().setLaunchingExternalActivity(true);
                            startActivity(new Intent(LOCATION_SOURCE_SETTINGS_ACTION));
                        } catch (ActivityNotFoundException e) {
                            LOG.error("Failed to start location source settings", e);
                        }
                    }

                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //NOP
                    }
                })
                .create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    private void requestLocationPermission() {
        // The repository is flagged before the system permission prompt is launched.
        getAppContainer().getRepository().setLaunchingExternalActivity(true);

        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestPermissionWithRationale() {
        // shouldShowRequestPermissionRationale is true after an earlier denial, so an explanation
        // dialog comes first. Otherwise the system prompt is launched directly.
        shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        if (shouldShowRationale) {
            showPermissionDialog(false);
        } else {
            requestLocationPermission();
        }
    }

    private void showPermissionDialog(boolean showSettings) {
        // A denial right after a rationale closes silently. A denial without one, whether a first
        // refusal or a permanent one, gets the settings option.
        if (showSettings && shouldShowRationale) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.setMessage(R.string.dialog_permission_message_location);
        if (showSettings) {
            builder.setPositiveButton(R.string.button_settings, new ClickAction() {

                @Override
                protected void performAction() {
                    getAppContainer().getRepository().setLaunchingExternalActivity(true);

                    // Opens this app's details screen in system settings, identified by a package
                    // URI, where the permission can be granted by hand.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Uri を Intent に設定する。
                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        } else {
            // With showSettings false, the OK button launches the system permission prompt again.
            builder.setPositiveButton(R.string.button_ok, new ClickAction() {

                @Override
                protected void performAction() {
                    requestLocationPermission();
                }
            });
        }
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
